/*
 * Lists report categories; each code is written as the "type" JSON field (0 init, 1 data, 2
 * event), while EXIT has no serializer branch. Fields are public and mutable on shared constants.
 */
package report;

public enum ReportOpType {

    REPORT_OP_INIT("REPORT_OP_INIT", 0),
    REPORT_OP_DATA("REPORT_OP_DATA", 1),
    REPORT_OP_EVENT("REPORT_OP_EVENT", 2),
    REPORT_OP_EXIT("REPORT_OP_EXIT", 3); //强制停线程使用

    private ReportOpType(String name, int code){
        this.name = name;
        this.code = code;
    }

    public int code;
    public String name;

    public int getCode(){
        return code;
    }

    public void setCode(int code){
        this.code = code;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }
}
