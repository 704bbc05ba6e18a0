// Stand-in for the host platform's upgrade step: the host calls it after running an upgrade's SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
