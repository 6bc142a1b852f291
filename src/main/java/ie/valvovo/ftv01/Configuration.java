/*
 * Holds the server endpoints the app calls as constants, plus helpers for comma-separated channel
 * package lists. Most URL roots end in a query parameter or a path slash, so callers append an id,
 * token or value directly, as AcctMenu and CategoriesActivity do. chansInPackage and bOnTopPackage
 * are writable static state shared by the whole process. ChanInPackage and getChanPackArray split
 * package strings the same way, but only ChanInPackage catches failures.
 */
package ie.valvovo.ftv01;

import java.util.ArrayList;

public class Configuration
{
    // content access URL
    public static final String mainHelpUrl = "http://www.tvportal.example/mock/GtvHelpMainV03.htm";
    public static final String unregHelpUrl = "http://www.tvportal.example/mock/GtvHelpUnregV03.htm";
    public static final String lostPwdUrl = "https://www.tvportal.example/mock/GtvLostPassword.aspx";
    public static final String signupUrl = "https://www.tvportal.example/signup-start.aspx";
    public static final String upgradeUrl = "https://www.tvportal.example/Upgrade.aspx";

    /**
     * The caller appends the email value directly after the parameter name.
     */
    public static final String loginUrlRoot = "https://www.tvportal.example/rayon/GtvLoginTry14.aspx?email=";

    public static final String freeSampleUrl = "https://www.tvportal.example/rayon/FreeSampleVar/var.m3u8";
    /**
     * Both roots end in a slash, so a path is appended instead of a query value.
     */
    public static final String chanUrlRoot       = "https://www.tvportal.example/rayon/variantGtv/";
    public static final String playbackUrlRoot   = "https://www.tvportal.example/rayon/variantPBG/";

    /**
     * The token is appended raw after token= with no encoding here. AcctMenu builds its account
     * URLs this way.
     */
    public static final String acctStatusUrlRoot = "https://www.tvportal.example/mock/GtvAcctStatus.aspx?token=";
    public static final String acctHistUrlRoot = "https://www.tvportal.example/mock/GtvAcctHistory.aspx?token=";
    public static final String acctChangeBankUrlRoot = "https://www.tvportal.example/mock/GtvChangeBank.aspx?token=";

    // verify token before we continue
    public static final String tokenCheckUrlRoot = "https://www.tvportal.example/rayon/GtvInitToken14.aspx?token=";

    // channel related calls
    public static final String chanListURL = "http://www.tvportal.example/rayon/GtvGetChanListV02.aspx";
    public static final String chanCodesURL = "http://www.tvportal.example/rayon/GtvGetChanCodes.aspx";
    public static final String chanIconListUrl = "http://www.tvportal.example/rayon/GtvGetIconList.aspx";
    public static final String chanFavesUrlRoot = "http://www.tvportal.example/rayon/GtvGetFavesList.aspx?list=";

    // EPG access URL
    public static final String epgChanUrlRoot    = "http://www.tvportal.example/rayon/GtvGetEpgChanV02.aspx?chan=";

    /**
     * Each root ends in its own parameter name (slot, start, offset), and the caller supplies the
     * value.
     */
    public static final String epgByTimeUrlRoot  = "http://www.tvportal.example/rayon/GtvGetEpgSlot.aspx?slot=";
    public static final String epgThreeHourUrlRoot  = "http://www.tvportal.example/rayon/GtvGetEpgThree.aspx?start=";
    public static final String epgByDayUrlRoot  = "http://www.tvportal.example/rayon/GtvGetEpgDay.aspx?offset=";

    public static final String epgSearchUrlRoot  = "http://www.tvportal.example/rayon/GtvDoEpgLookupV02.aspx?q=";

    // info on one channel
    public static final String progInfoUrlRoot = "http://www.tvportal.example/rayon/GtvGetOneChan.aspx?chan=";

    //===========begin MAIN GENRES
    public static final String MAIN_GENRES_URL = "https://www.tvportal.example/rayon/EpgMainCats.aspx";
    //===========end MAIN GENRES
    //===========begin SUB GENRES
    public static final String SUB_GENRES_URL = "https://www.tvportal.example/rayon/EpgSubCats.aspx?MainCatID=";
    //===========end SUB GENRES
    //===========begin PROGRAMMES
    public static final String PROGS_URL = "https://www.tvportal.example/rayon/EpgProgsForCat.aspx?SubCatID=";
    //===========end PROGRAMMES

    //===========begin CHANNEL PACKAGES
    public static ArrayList<String> chansInPackage = new ArrayList<>();
    /**
     * Non-final, so any class can change it at run time.
     */
    public static boolean bOnTopPackage = true;

    /**
     * True only when chanCode equals one whole comma-separated entry of packages. For "A,B,C", the
     * code "B" matches, but "B " and "A,B" do not.
     */
    public static boolean ChanInPackage(String packages, String chanCode)
    {
        try {
            ArrayList<String> packs = new ArrayList<>();

            // split treats the argument as a regular expression, and a comma is literal in one.
            // Trailing empty pieces are dropped, so "A,B," yields two entries.
            String[] splitPacks = packages.split(",");

            for(int i = 0; i < splitPacks.length; ++i) {
                packs.add(splitPacks[i]);
            }
            if(packs.contains(chanCode)) {
                return true;
            }
        }
        catch (Exception e) {
            // A null packages string makes split throw, and that case lands here and returns
            // false.
            return false;
        }
        return false;
    }

    /**
     * Splits the same way as ChanInPackage, so "A,B" gives [A, B] and "A" gives [A]. There is no
     * catch here, so a null argument throws to the caller.
     */
    public static ArrayList<String> getChanPackArray(String packs) {
        ArrayList<String> mPacks = new ArrayList<>();

        String[] splitPacks = packs.split(",");
        for(int i = 0; i < splitPacks.length; ++i) {
            mPacks.add(splitPacks[i]);
        }
        return mPacks;
    }
    //===========end CHANNEL PACKAGES
}
