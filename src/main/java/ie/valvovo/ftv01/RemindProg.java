/*
 * Plain holder for one reminder, carrying the channel code and name, the programme name and its
 * time text from DataLayer to RemindService.
 */
package ie.valvovo.ftv01;

public class RemindProg {

    public String ChanCode;
    public String ChanName;
    public String ProgName;
    public String ProgTime;

    public RemindProg(String sChanCode, String sChanName, String sProgName, String sProgTime) {

        ChanCode = sChanCode;
        ChanName = sChanName;
        ProgName = sProgName;
        ProgTime = sProgTime;
    }

}
