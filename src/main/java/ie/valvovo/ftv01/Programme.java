package ie.valvovo.ftv01;

import java.io.Serializable;
import java.util.Date;

/**
 * One airing from the genre lists. Serializable so ProgrammeDialogActivity can receive it as an
 * extra. getStartDate gives the day; getStartTime the "HH:mm" start within it.
 */
public class Programme implements Serializable {

    private String mChannel;
    private String mCode;
    private String mTitle;
    private String mDesc;
    private String mStartDay;
    private Date mStartDate;
    private String mStartTime;

    public Programme(String channel, String code, String title, String desc, String startDay,
                     Date startDate, String startTime) {
        mChannel = channel;
        mCode = code;
        mTitle = title;
        mDesc = desc;
        mStartDay = startDay;
        mStartDate = startDate;
        mStartTime = startTime;
    }

    public String getChannel() { return mChannel; }

    public String getCode() { return mCode; }

    public String getTitle() { return mTitle; }

    public String getDesc() { return mDesc; }

    public String getStartDay() { return mStartDay; }

    public Date getStartDate() { return mStartDate; }

    public String getStartTime() { return mStartTime; }
}
