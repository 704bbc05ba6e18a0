// Stand-in for the host platform's model of a parameter form: the org, view type, books, cloud and app it is for.
package kd.bos.entity.datamodel;

public interface IParameterModel extends IDataModel {

    Long getOrgId();

    String getViewType();

    String getParamCloudId();

    String getParamAppId();

    long getAcctBookId();

    long getAcctingBookId();
}
