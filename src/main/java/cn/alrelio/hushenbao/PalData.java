/*
 * A process-wide store of string flags and values, held in static fields and exposed through
 * paired static setters and getters, so every caller in the process sees the last value written.
 * Flags are strings such as "999", "NO", "a", "1" or "CLOSE" rather than booleans, and callers
 * compare them by text. Fields with an initializer start at that value; the rest are null until
 * set. The location service reads GET_StartByUser to decide whether to run and getRoutineId for
 * each upload.
 */
package cn.alrelio.hushenbao;

public class PalData {
    /**
     * Sent as sroutineid by every location upload until setRoutineId replaces it.
     */
    private static String RoutineId = "XiaoMeiId";
    /**
     * Both start at "999" until setIsHasRoutineId or setIbreak change them.
     */
    private static String IsHasRoutineId = "999";
    private static String Ibreak = "999";
    private static String IfSOS = "NO";
    private static String Sos_location;
    private static String s_pdata_userid = "default";
    private static String SDESKSERVICE = "NO";
    private static String SASK_LOC = "NO";
    /**
     * No initializer, so the getter returns null until the matching setter runs. The same holds
     * for every uninitialized field below.
     */
    private static String Sla;
    private static String Slo;
    private static String Sr;
    private static String LocServiceState;
    private static String LocServiceOpener;
    /**
     * Starts as "CLOSE", the value the inline note gives.
     */
    private static String FloatWindowShow = "CLOSE";  //CLOSE
    private static String Sifstopservice;
    private static String syue;
    private static String snicheng;
    private static String sclosesmallwindow;
    /**
     * Both start at "a" until SET_SOSSERVICE or SET_GETSOSSERVICE store another value.
     */
    private static String sstartsosservice = "a";
    private static String sqidongsoslocation = "a";
    private static String s_jkw_phonenumbers;
    /**
     * The service compares this with "1". The initial "orignal" therefore makes a started service
     * stop itself until SET_StartByUser("1") runs.
     */
    private static String IfStartByUser = "orignal";
    private static String sifautologin;
    private static String IfHasRun;
    private static String sheadnicheng;
    private static String sifshowdesksos = "1";

    /**
     * These six credential-style strings are only stored and returned; they are null until set.
     */
    private static String s_bestpay_key;
    private static String s_bestpay_merchantid;
    private static String s_bestpay_merchantpwd;

    private static String s_alipay_partner;
    private static String s_alipay_private;
    private static String s_alipay_public;
    private static String s_alipay_seller;
    private static String Isrunning = "0";
    private static String s_palversion;




    /**
     * Like every setter here, the argument is stored as given, with no trimming, validation or
     * null check, and it replaces the previous value.
     */
    public static void SET_isrunning(String sisrunning){
        Isrunning = sisrunning;
    }
    public static String GET_isrunning(){
        return  Isrunning;
    }

    public static void SET_palversion(String palversion){
        s_palversion = palversion;
    }
    public static String GET_palversion(){
        return s_palversion;
    }



    public static void SET_ifshowsos(String ssifshowsos){
        sifshowdesksos = ssifshowsos;
    }

    public static String GET_ifshowsos(){
        return sifshowdesksos;
    }

    public static void SET_Bestpay_key(String bestpay_key){
        s_bestpay_key = bestpay_key;
    }
    public static String GET_Bestpay_key(){
        return  s_bestpay_key;
    }

    public static void SET_Bestpay_merchantid(String bestpay_merchanid){
        s_bestpay_merchantid = bestpay_merchanid;
    }
    public static String GET_Bestpay_merchantid(){
        return  s_bestpay_merchantid;
    }

    public static void SET_Bestpay_merchantpwd(String bestpay_merchantpwd){
        s_bestpay_merchantpwd = bestpay_merchantpwd;
    }
    public static String GET_Bestpay_merchantpwd(){
        return  s_bestpay_merchantpwd;
    }



    public static void SET_Alipay_partner(String alipay_partner){
        s_alipay_partner = alipay_partner;
    }
    public static String GET_Alipay_partner(){
        return  s_alipay_partner;
    }

    public static void SET_Alipay_private(String alipay_private){
        s_alipay_private = alipay_private;
    }
    public static String GET_Alipay_private(){
        return  s_alipay_private;
    }

    public static void SET_Alipay_public(String alipay_public){
        s_alipay_public = alipay_public;
    }
    public static String GET_Alipay_public(){
        return  s_alipay_public;
    }

    public static void SET_Alipay_seller(String alipay_seller){
        s_alipay_seller = alipay_seller;
    }
    public static String GET_Alipay_seller(){
        return  s_alipay_seller;
    }


    public static void SET_HeadNicheng(String headnicheng){
        sheadnicheng = headnicheng;
    }
    public static String GET_HeadNicheng(){
        return  sheadnicheng;
    }

    public static void SET_AutoLogin(String ifautologin){
        sifautologin = ifautologin;
    }
    public static String GET_AutoLogin(){
        return  sifautologin;
    }

    /**
     * Must be set to exactly "1" before starting the location service, because its onStartCommand
     * checks this value on every start command.
     */
    public static void SET_StartByUser(String s_ifstartpal){
        IfStartByUser = s_ifstartpal;
    }
    public static String GET_StartByUser(){

        return IfStartByUser;
    }


    public static void SET_GETSOSSERVICE(String ssqidongsoslocation){
        sqidongsoslocation = ssqidongsoslocation;
    }

    public static String GET_GETSOSSERVICE(){
        return sqidongsoslocation;
    }



    public static void SET_SOSSERVICE(String sstart){
        sstartsosservice = sstart;
    }

    public static String GET_SOSSERVICE(){
        return sstartsosservice;
    }

    public static void SET_CLOSESMALLWINDOW(String ssclosesmallwindow){
        sclosesmallwindow = ssclosesmallwindow;
    }

    public static String GET_CLOSESMALLWINDOW(){
        return sclosesmallwindow;
    }


    public static void SET_NICHENG(String snichengv){
        snicheng = snichengv;
    }
    public static String GET_NICHENG(){
        return snicheng;
    }


    public static void SET_YUE(String syuev){
        syue = syuev;
    }
    public static String GET_YUE(){
        return syue;
    }



    public static void SET_Sifstopservice(String ifstopservice){
        Sifstopservice = ifstopservice;
    }
    public static String GET_Sifstopservice(){
        return Sifstopservice;
    }


    public static void SET_FloatWindowShow(String floatwindowshow){
        FloatWindowShow = floatwindowshow;
    }
    public static String GET_FloatWindowShow(){
        return FloatWindowShow;
    }


    public static void SET_LocServiceState(String locservicestate){
        LocServiceState = locservicestate;
    }
    public static String GET_LocServiceState(){
        return LocServiceState;
    }

    public static void SET_LocServiceOpener(String locserviceopener){
        LocServiceOpener = locserviceopener;
    }
    public static String GET_LocServiceOpener(){
        return LocServiceOpener;
    }




    /**
     * Sr, Slo and Sla are separate from the service's own sr, slo and sla fields. Setting them
     * here does not change what WriteData uploads.
     */
    public static void SET_Sr(String radius){
        Sr= radius;
    }
    public static String GET_Sr(){
        return Sr;
    }


    public static void SET_Slo(String longitude){
        Slo= longitude;
    }
    public static String GET_Slo(){
        return Slo;
    }



    public static void SET_Sla(String latitude){
        Sla= latitude;
    }
    public static String GET_Sla(){
        return Sla;
    }

    public static void SET_DESKSERVICE(String deskservice){
        SDESKSERVICE= deskservice;
    }
    public static String GET_DESKSERVICE(){
        return SDESKSERVICE;

    }

    public static void SET_Ask_loc(String askloc){
        SASK_LOC= askloc;
    }
    public static String GET_Ask_loc(){
        return SASK_LOC;
    }




    /**
     * Unlike most pairs in this class, the getter comes before the setter, and the names use camel
     * case rather than the SET_/GET_ prefix.
     */
    public static String getJkwnumbers() {
        return s_jkw_phonenumbers;
    }

    public static void setJkwnumbers(String phonenumbers){
        s_jkw_phonenumbers = phonenumbers;
    }


    /**
     * Read by the service at each upload, so a new value applies from the next upload on.
     */
    public static String getRoutineId() {
        return RoutineId;
    }
    public static void  setRoutineId(String a) {
        RoutineId = a;
    }

    public static String getSOS() {
        return IfSOS;
    }

    /**
     * The parameter has the same name as the field, so the class name is needed to assign the
     * static field rather than the parameter.
     */
    public static void setSOS(String IfSOS) {
        PalData.IfSOS = IfSOS;
    }

    public static String getSosLocation() {
        return Sos_location;
    }

    public static void setSosLocation(String a) {
        Sos_location = a;
    }


    public static String getIsHasRoutineId() {
        return IsHasRoutineId;
    }

    public static void setIsHasRoutineId(String r) {
        IsHasRoutineId = r;
    }


    public static void setIbreak(String i) {
        Ibreak = i;
    }

    public static String getIbreak() {
        return Ibreak;
    }

    /**
     * Separate from the user id the service uploads, which comes from the "userid" extra of its
     * start intent.
     */
    public static void setUserid(String userid) {
        s_pdata_userid = userid;
    }

    public static String getUserid() {
        return s_pdata_userid;
    }

    /**
     * Returns null until setIfHasRun stores a value.
     */
    public static String getIfHasRun() {
        return IfHasRun;
    }

    public static void setIfHasRun(String ifrun) {
        IfHasRun = ifrun;
    }






}
