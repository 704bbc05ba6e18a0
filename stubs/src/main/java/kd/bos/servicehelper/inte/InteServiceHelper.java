// Stand-in for the host platform's internationalisation service: the enabled languages are the rows of T_INTE_LANG.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.ORM;

public class InteServiceHelper {

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (DynamicObject row : ORM.rows("SELECT FNUMBER, FNAME FROM T_INTE_LANG WHERE FENABLE = '1' ORDER BY FSEQ", new ArrayList<>(), null)) {
            langs.add(new EnabledLang(row.getString("FNUMBER"), row.getString("FNAME")));
        }
        return langs;
    }
}
