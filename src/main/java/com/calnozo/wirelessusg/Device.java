/*
 * Holds the patient and study details that go with captured images, and moves them to and from
 * AppPreferences. load reads every field from named keys, and save writes them back under the same
 * keys, with dates stored as "yyyy-MM-dd HH:mm:ss" text through formatDate and parseDate. The
 * static seriesUid and studyUid are shared by all instances. The constructor and the name and
 * patient-id setters replace them with fresh UIDs from UIDUtils, so a new patient starts a new
 * study and series.
 */
package com.calnozo.wirelessusg;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dcm4che3.util.UIDUtils;

import app.probe2.AppPreferences;

public class Device implements Serializable {

	// This class contains metadata for the studies.

    public static String seriesUid;
    public static String studyUid;

    protected boolean dirty = false;
    protected boolean ready = false;

    protected Date dob = new Date();
    protected String name = new String("");
    protected String patientId = new String("");
    protected Date lmpDate = new Date();
    protected int sex = 0;

    protected String orderedBy = "";
    protected String workOrder = "";
    protected String modality = "US";
    protected String area = "";
    protected String studyId = "";

    public String hospital = "";
    public String device = "";
    public String probe = "";
    public boolean showDevice = false;

	/** 格式化日期顯示 */
    public String formatDate(Date date,String format){

		// A null date is saved as an empty string, which parseDate reads back as the current time
		// rather than null.
		if (date == null) return "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        String str = simpleDateFormat.format(date);
        return str;
    }
    public String getArea() { return area; }
    /**
     * Reads lmpDate, the same field that setDob writes and that load and save keep under the
     * patient_dob key.
     */
    public Date getDob() { return lmpDate; }
    public String getPatientId() { return patientId; }
    public String getModality() { return modality; }
    public String getOrderedBy() { return orderedBy; }
    public int getSex() { return sex; }
    public String getStudyId() { return studyId; }
    public String getWorkOrder() { return workOrder; }

    public void load(){

		// Restores whatever save last wrote; a missing key gives the default shown, and a missing
		// or empty date gives the current time.
		AppPreferences preferences = AppPreferences.getInstance(null);
		this.name = preferences.getString("patient_name", "");
        this.patientId = preferences.getString("patient_id", "");
        this.lmpDate = parseDate(preferences.getString("patient_dob", ""),"yyyy-MM-dd HH:mm:ss");
        this.sex = preferences.getInt("patient_sex", 0);

        this.orderedBy = preferences.getString("patient_ordered_by", "");
        this.workOrder = preferences.getString("patient_work_order", "");
        this.modality = preferences.getString("patient_modality", "US");
        this.area = preferences.getString("patient_area", "");
        this.studyId = preferences.getString("patient_study_id", "");

        this.hospital = preferences.getString("patient_hospital", "");
        this.device = preferences.getString("patient_device", "");
        this.probe = preferences.getString("patient_probe", "");
        this.dob = parseDate(preferences.getString("patient_lmp_date", ""), "yyyy-MM-dd HH:mm:ss");
        this.showDevice = preferences.getBoolean("show_device", false);
    }

    public void save(){

		AppPreferences.getInstance(null).putString("patient_name", this.name);
		AppPreferences.getInstance(null).putString("patient_id", this.patientId);
		AppPreferences.getInstance(null).putString("patient_dob", formatDate(this.lmpDate,"yyyy-MM-dd HH:mm:ss"));
		AppPreferences.getInstance(null).putInt("patient_sex", this.sex);

		AppPreferences.getInstance(null).putString("patient_ordered_by", this.orderedBy);
		AppPreferences.getInstance(null).putString("patient_work_order", this.workOrder);
		AppPreferences.getInstance(null).putString("patient_modality", this.modality);
		AppPreferences.getInstance(null).putString("patient_area", this.area);
		AppPreferences.getInstance(null).putString("patient_study_id", this.studyId);

		AppPreferences.getInstance(null).putString("patient_hospital", this.hospital);
		AppPreferences.getInstance(null).putString("patient_device", this.device);
		AppPreferences.getInstance(null).putString("patient_probe", this.probe);
		AppPreferences.getInstance(null).putString("patient_lmp_date", formatDate(this.dob, "yyyy-MM-dd HH:mm:ss"));
		AppPreferences.getInstance(null).putBoolean("show_device",this.showDevice);
    }

    public void setArea(String v) { area = v; }
	public void setDob(Date v) { lmpDate = v; }
	/**
	 * v must be non-null. A non-empty value turns showDevice on, and an empty one leaves
	 * showDevice as it was.
	 */
	public void setDevice(String v) { if (!v.isEmpty()) showDevice = true; device = v; }
	/**
	 * Only a changed id starts a new study. Setting "A" when the id is "B" gives a new studyId,
	 * seriesUid and studyUid, while setting "B" again keeps them. The check runs before the
	 * assignment, so it compares against the old value.
	 */
	public void setPatientId(String v) { if (!patientId.equals(v)) { setStudyId(UIDUtils.createUID()); seriesUid = UIDUtils.createUID(); studyUid = UIDUtils.createUID(); }  patientId = v; }
    public void setModality(String v) { modality = v; }
    /**
     * Same rule as setPatientId: a different name regenerates the study id and both shared UIDs
     * before the new name is stored.
     */
    public void setName(String e) { if (!name.equals(e)) { setStudyId(UIDUtils.createUID()); seriesUid = UIDUtils.createUID(); studyUid = UIDUtils.createUID(); } name = e; }
	public void setOrderedBy(String v) { orderedBy = v; }
	public void setProbe(String v) { if (!v.isEmpty()) showDevice = true; probe = v; }
	public void setSex(int v) { sex = v; }
	public void setStudyId(String v) { studyId = v; }
	public void setWorkOrder(String v) { workOrder = v; }

	public Date parseDate(String date, String format){

		Date d=null;
		// Null or empty text yields the current time, not null, so a first load with no saved
		// dates still gives Date values.
		if(date == null || date.isEmpty()) return new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them over.
        // On a parse failure, the stack trace is printed and null is returned.
        simpleDateFormat.setLenient(false);
        try {
            d = simpleDateFormat.parse(date);
        } catch (ParseException e) {
				e.printStackTrace();
        }
        return d;
    }

    /**
     * Each new instance gives every instance fresh series and study UIDs, since both fields are
     * static.
     */
    public Device(){ seriesUid = UIDUtils.createUID(); studyUid = UIDUtils.createUID();}
    public String getName() { return name; }
}
