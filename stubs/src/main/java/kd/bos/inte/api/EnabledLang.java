// Stand-in for the host platform's enabled language: its number and name.
package kd.bos.inte.api;

public class EnabledLang {

    public String name;
    private String number;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }
}
