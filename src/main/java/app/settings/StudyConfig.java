/*
 * Keeps study and connection settings in static fields shared by the whole process, backed by
 * AppPreferences. load(context) copies every value from preferences into the fields. Each setter
 * writes one value to preferences and to its field, and each getter only returns the field. Values
 * read before load or a setter has run are therefore the initial empty strings and false. load
 * passes a Context to AppPreferences.getInstance, while every setter passes null, and the alias
 * accessors at the end forward to these getters and setters under other names.
 */
package app.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.probe2.AppPreferences;

/**
 * Every member that holds state is static, so all callers share one copy of each setting whether
 * or not an instance exists.
 */
public abstract class StudyConfig {

   // Stored study values:
   public static String physician = "";
   /**
    * Each store* value is cached here and saved under the matching store*Key field below; load and
    * its setter both use that key.
    */
   public static String storeStudyDate = "";
   public static String storePatientId = "";
   public static String storePatientName = "";
   public static String storePhysician = "";
   // Preference keys:
   public static String startDateKey = "START_DATE";
   public static String endDateKey = "END_DATE";
   public static String patientIdKey = "PATIENT_ID";
   public static String patientNameKey = "PATIENT_NAME";
   public static String physicianKey = "PHYSICIAN";
   /**
    * load and the setters share these key fields, but the connection settings below are saved
    * under literal key strings. Renaming one of those keys means changing both its line in load
    * and its setter.
    */
   public static String storeStudyDateKey = "STORE_STUDY_DATE";
   public static String storePatientIdKey = "STORE_PATIENT_ID";
   public static String storePatientNameKey = "STORE_PATIENT_NAME";
   public static String storePhysicianKey = "STORE_PHYSICIAN";
   // Connection settings:
   public static String mwlTheAeTitle = "";
   public static String mwlAeTitle = "";
   public static String mwlIp = "";
   public static String mwlPort = "";
   public static String dcm1TheAeTitle = "";
   public static String dcm1Hospital = "";
   public static String dcm1Ip = "";
   public static String dcm1Physician = "";
   public static String dcm2TheAeTitle = "";
   public static String dcm2AeTitle = "";
   public static String dcm2Ip = "";
   public static String dcm2Port = "";
   /**
    * The only boolean setting: it is written with putBoolean and read with getBoolean, defaulting
    * to false.
    */
   public static boolean dcm2Delete = false;
   // Study query values:
   public static String startDate = "";
   public static String endDate = "";
   public static String patientId = "";
   public static String patientName = "";

   public StudyConfig() {
   }

   /**
    * getAppVersionName
    */
   public static String getAppVersionName(Context context) {

      // ---get the package manager---
      PackageManager packageManager = context.getPackageManager();

      // ---get the package info---
      PackageInfo packageInfo;
      try {
         // Flags 0 request only the basic package info, which carries versionName.
         packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {
         // If the package's own name is not found, the stack trace is printed and an empty string
         // is returned on this path.
         e.printStackTrace();
         return "";
      }
      // AndroidManifest.xml   -> android:versionName=
      return packageInfo.versionName;
   }

   /**
    * getDcm1Hospital
    * @return String
    */
   public static String getDcm1Hospital() {
      // Like every getter here, this returns the cached field without reading preferences, so it
      // stays "" until load or the matching setter has run.
      return dcm1Hospital;
   }

   /**
    * getDcm1Ip
    * @return String
    */
   public static String getDcm1Ip() {
      return dcm1Ip;
   }

   /**
    * getDcm1Physician
    * @return String
    */
   public static String getDcm1Physician() {
      return dcm1Physician;
   }

   /**
    * getDcm1TheAeTitle
    * @return String
    */
   public static String getDcm1TheAeTitle() {
      return dcm1TheAeTitle;
   }

   /**
    * getDcm2AeTitle
    * @return String
    */
   public static String getDcm2AeTitle() {
      return dcm2AeTitle;
   }

   /**
    * getDcm2Ip
    * @return String
    */
   public static String getDcm2Ip() {
      return dcm2Ip;
   }

   /**
    * getDcm2Port
    * @return String
    */
   public static String getDcm2Port() {
      return dcm2Port;
   }

   /**
    * getEndDate
    * @return String
    */
   public static String getEndDate() {
      return endDate;
   }

   /**
    * getMwlAeTitle
    * @return String
    */
   public static String getMwlAeTitle() {
      return mwlAeTitle;
   }

   /**
    * getMwlIp
    * @return String
    */
   public static String getMwlIp() {
      return mwlIp;
   }

   /**
    * getMwlPort
    * @return String
    */
   public static String getMwlPort() {
      return mwlPort;
   }

   /**
    * getPatientId
    * @return String
    */
   public static String getPatientId() {
     return patientId;
   }

  /**
   * getPatientName
   * @return String
   */
  public static String getPatientName() {
    return patientName;
  }

   /**
    * getPhysician
    * @return String
    */
   public static String getPhysician() {
     return physician;
   }

   /**
    * getStartDate
    * @return String
    */
   public static String getStartDate() {
      return startDate;
   }

   /**
    * getStorePatientId
    * @return String
    */
   public static String getStorePatientId() {
      return storePatientId;
   }

   /**
    * getStorePatientName
    * @return String
    */
   public static String getStorePatientName() {
     return storePatientName;
   }

   /**
    * getStorePhysician
    * @return String
    */
   public static String getStorePhysician() {
     return storePhysician;
   }

   /**
    * getStoreStudyDate
    * @return String
    */
   public static String getStoreStudyDate() {
     return storeStudyDate;
   }

  /**
   * hideKeyboard
   * @param editText EditText
   * @param context Context
   */
   public static void hideKeyboard(final EditText editText, Context context) {
      // Does nothing when either argument is null. The window token ties the hide request to the
      // window that holds editText.
      if (editText != null && context != null) {
         InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
         inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
      }
   }

   /**
    * isDcm2Delete
    * @return boolean
    */
   public static boolean isDcm2Delete() {
      return dcm2Delete;
   }

  /**
   * toggleSoftInput
   * @param context Context
   * @return boolean
   */
  public static boolean toggleSoftInput(Context context, View view) {
      // Unlike hideKeyboard, this method null-checks neither argument.
      InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      // hide:
      if (inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0)) {
         // show:
         inputMethodManager.showSoftInput(view, 0);
         // Reached only when hideSoftInputFromWindow reports that it hid the keyboard;
         // showSoftInput is then requested for view. Otherwise nothing is shown and false is
         // returned.
         return true;
      }
      return false;
   }

  /**
   * load
   * @param context Context
   */
   public static void load(Context context) {
      // Unlike the setters, load hands the real context to getInstance.
      AppPreferences appPrefs = AppPreferences.getInstance(context);
      // Each field is overwritten, using "" as the default, or false for DCM2_DELETE. A key
      // missing from preferences therefore clears any value previously set in memory. Each literal
      // key must match the one in its setter, for example MWL_IP here and in setMwlIp.
      mwlTheAeTitle = appPrefs.getString("MWL_THE_AE_TITLE", "");
      mwlAeTitle = appPrefs.getString("MWL_AE_TITLE", "");
      mwlIp = appPrefs.getString("MWL_IP", "");
      mwlPort = appPrefs.getString("MWL_PORT", "");
      dcm1TheAeTitle = appPrefs.getString("DCM1_THE_AE_TITLE", "");
      dcm1Hospital = appPrefs.getString("DCM1_HOSPITAL", "");
      dcm1Ip = appPrefs.getString("DCM1_IP", "");
      dcm1Physician = appPrefs.getString("DCM1_PHYSICIAN", "");
      dcm2TheAeTitle = appPrefs.getString("DCM2_THE_AE_TITLE", "");
      dcm2AeTitle = appPrefs.getString("DCM2_AE_TITLE", "");
      dcm2Ip = appPrefs.getString("DCM2_IP", "");
      dcm2Port = appPrefs.getString("DCM2_PORT", "");
      dcm2Delete = appPrefs.getBoolean("DCM2_DELETE", false);
      // The query and store* values are read through the shared key fields rather than literal
      // strings.
      startDate = appPrefs.getString(startDateKey, "");
      endDate = appPrefs.getString(endDateKey, "");
      patientId = appPrefs.getString(patientIdKey, "");
      patientName = appPrefs.getString(patientNameKey, "");
      physician = appPrefs.getString(physicianKey, "");
      storeStudyDate = appPrefs.getString(storeStudyDateKey, "");
      storePatientId = appPrefs.getString(storePatientIdKey, "");
      storePatientName = appPrefs.getString(storePatientNameKey, "");
      storePhysician = appPrefs.getString(storePhysicianKey, "");
   }

   public static void setDcm1Hospital(String dcm1Hospital) {
      // Connection setters write to preferences first and then update the cached field. An
      // exception from putString therefore leaves the field holding its old value.
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString("DCM1_HOSPITAL", dcm1Hospital);
      StudyConfig.dcm1Hospital = dcm1Hospital;
   }
   public static void setDcm1Ip(String dcm1Ip) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString("DCM1_IP", dcm1Ip);
      StudyConfig.dcm1Ip = dcm1Ip;
   }
   public static void setDcm1Physician(String dcm1Physician) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString("DCM1_PHYSICIAN", dcm1Physician);
      StudyConfig.dcm1Physician = dcm1Physician;
   }
   public static void setDcm1TheAeTitle(String dcm1TheAeTitle) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString("DCM1_THE_AE_TITLE", dcm1TheAeTitle);
      StudyConfig.dcm1TheAeTitle = dcm1TheAeTitle;
   }
   public static void setDcm2AeTitle(String dcm2AeTitle) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString("DCM2_AE_TITLE", dcm2AeTitle);
      StudyConfig.dcm2AeTitle = dcm2AeTitle;
   }
   public static void setDcm2Ip(String dcm2Ip) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString("DCM2_IP", dcm2Ip);
      StudyConfig.dcm2Ip = dcm2Ip;
   }
   public static void setDcm2Port(String dcm2Port) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString("DCM2_PORT", dcm2Port);
      StudyConfig.dcm2Port = dcm2Port;
   }
   public static void setEndDate(String endDate) {
      // The query setters run in the opposite order: the field is updated before the write, so it
      // holds the new value even if the write throws.
      StudyConfig.endDate = endDate;
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString(endDateKey, endDate);
   }
   public static void setDcm2Delete(boolean dcm2Delete) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      // Saved with putBoolean under DCM2_DELETE, the same key load reads with getBoolean.
      appPrefs.putBoolean("DCM2_DELETE", dcm2Delete);
      StudyConfig.dcm2Delete = dcm2Delete;
   }
   public static void setMwlAeTitle(String mwlAeTitle) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString("MWL_AE_TITLE", mwlAeTitle);
      StudyConfig.mwlAeTitle = mwlAeTitle;
   }
   public static void setMwlIp(String mwlIp) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString("MWL_IP", mwlIp);
      StudyConfig.mwlIp = mwlIp;
   }
   public static void setMwlPort(String mwlPort) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString("MWL_PORT", mwlPort);
      StudyConfig.mwlPort = mwlPort;
   }
   public static void setPatientId(String patientId) {
      StudyConfig.patientId = patientId;
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString(patientIdKey, patientId);
   }
   public static void setPatientName(String patientName) {
      StudyConfig.patientName = patientName;
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString(patientNameKey, patientName);
   }
   public static void setPhysician(String physician) {
      StudyConfig.physician = physician;
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString(physicianKey, physician);
   }
   public static void setStartDate(String startDate) {
      StudyConfig.startDate = startDate;
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString(startDateKey, startDate);
   }
   /**
    * The store* setters share the keys that load reads, so a value written here survives the next
    * load.
    */
   public static void setStorePatientId(String storePatientId) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString(storePatientIdKey, storePatientId);
      StudyConfig.storePatientId = storePatientId;
   }
   public static void setStorePatientName(String storePatientName) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString(storePatientNameKey, storePatientName);
      StudyConfig.storePatientName = storePatientName;
   }
   public static void setStorePhysician(String storePhysician) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString(storePhysicianKey, storePhysician);
      StudyConfig.storePhysician = storePhysician;
   }
   public static void setStoreStudyDate(String storeStudyDate) {
      AppPreferences appPrefs = AppPreferences.getInstance(null);
      appPrefs.putString(storeStudyDateKey, storeStudyDate);
      StudyConfig.storeStudyDate = storeStudyDate;
   }

   // The PACS and worklist popups name these settings by what they show: the worklist server is
   // mwl*, the store server dcm2*, the general tab dcm1* and the worklist query and local file
   // filters the query and store* values.
   public static String getWorklistHost() { return getMwlIp(); }
   /**
    * Each alias forwards to an underlying accessor, so it uses the same field and preference key.
    * For example, setWorklistHost("h") stores h under MWL_IP, and getWorklistHost then returns h.
    */
   public static void setWorklistHost(String v) { setMwlIp(v); }
   public static String getWorklistPort() { return getMwlPort(); }
   public static void setWorklistPort(String v) { setMwlPort(v); }
   public static String getWorklistAeTitle() { return getMwlAeTitle(); }
   public static void setWorklistAeTitle(String v) { setMwlAeTitle(v); }
   public static String getStoreHost() { return getDcm2Ip(); }
   public static void setStoreHost(String v) { setDcm2Ip(v); }
   public static String getStorePort() { return getDcm2Port(); }
   public static void setStorePort(String v) { setDcm2Port(v); }
   public static String getStoreAeTitle() { return getDcm2AeTitle(); }
   public static void setStoreAeTitle(String v) { setDcm2AeTitle(v); }
   public static boolean isDeleteAfterSend() { return isDcm2Delete(); }
   /**
    * Forwards to the boolean DCM2_DELETE setting, defaulting to false.
    */
   public static void setDeleteAfterSend(boolean v) { setDcm2Delete(v); }
   public static String getLocalAeTitle() { return getDcm1TheAeTitle(); }
   public static void setLocalAeTitle(String v) { setDcm1TheAeTitle(v); }
   /**
    * The station name is read from and written to dcm1Ip under the DCM1_IP key.
    */
   public static String getStationName() { return getDcm1Ip(); }
   public static void setStationName(String v) { setDcm1Ip(v); }
   public static String getInstitution() { return getDcm1Hospital(); }
   public static void setInstitution(String v) { setDcm1Hospital(v); }
   public static String getDepartment() { return getDcm1Physician(); }
   public static void setDepartment(String v) { setDcm1Physician(v); }
   // Worklist query: date = start date, mac = end date, data = patient id, password = patient
   // name, accession = physician.
   public static String getQueryDate() { return getStartDate(); }
   /**
    * Goes through setStartDate, so it takes that setter's field-first order and the START_DATE
    * key.
    */
   public static void setQueryDate(String v) { setStartDate(v); }
   public static String getQueryMac() { return getEndDate(); }
   public static void setQueryMac(String v) { setEndDate(v); }
   public static String getQueryData() { return getPatientId(); }
   public static void setQueryData(String v) { setPatientId(v); }
   public static String getQueryPassword() { return getPatientName(); }
   public static void setQueryPassword(String v) { setPatientName(v); }
   public static String getQueryAccession() { return getPhysician(); }
   public static void setQueryAccession(String v) { setPhysician(v); }
   // Local file filter, in the order of the file name's parts: timestamp_id_name_orderedBy.
   public static String getLocalDate() { return getStoreStudyDate(); }
   /**
    * Stored through setStoreStudyDate under STORE_STUDY_DATE; getLocalDate returns "" until load
    * or a setter fills it.
    */
   public static void setLocalDate(String v) { setStoreStudyDate(v); }
   public static String getLocalData() { return getStorePatientId(); }
   public static void setLocalData(String v) { setStorePatientId(v); }
   public static String getLocalPassword() { return getStorePatientName(); }
   public static void setLocalPassword(String v) { setStorePatientName(v); }
   public static String getLocalAccession() { return getStorePhysician(); }
   public static void setLocalAccession(String v) { setStorePhysician(v); }

   /**
    * True while the soft keyboard covers part of view's window: the visible frame ends more than
    * 100 dp above the root view's bottom.
    */
   public static boolean isKeyboardShown(Context context, View view) {
      // The root view covers the whole window, so the height compared below is the window's, not
      // that of view itself.
      View root = view.getRootView();
      Rect frame = new Rect();
      // getWindowVisibleDisplayFrame fills frame with the part of the window left visible, which
      // shrinks when the keyboard overlaps it.
      root.getWindowVisibleDisplayFrame(frame);
      // Density turns the 100 dp threshold into pixels. At density 2.0 the gap must exceed 200 px.
      // A root height of 1920 with frame.bottom 1200 gives a gap of 720 and returns true, while a
      // 96 px gap returns false.
      return root.getHeight() - frame.bottom > 100 * context.getResources().getDisplayMetrics().density;
   }
}
