/*
 * Maps a device model name, read from a RouteInfo, to a new BaseDevice subclass instance through
 * one shared factory object. createDevice and createSecondaryDevice each test the name against
 * their own fixed list of model prefixes. Each builds the class paired with the matching prefix
 * and passes it the full model name. With no match, each returns the shared BaseDevice.DEFAULT.
 * Both then copy a non-empty alias from the RouteInfo onto the new device; a caller may ask one
 * route for both devices, and some names match in both lists.
 */
package app.probe;

/**
 * Package-private, so only code in app.probe can reach it. It declares no constructor, so the
 * implicit one, with the same package access, lets package code make instances besides the shared
 * one.
 */
class DeviceFactory
{
	/**
	 * Holds the shared factory and stays null until the first getInstance call.
	 */
	private static DeviceFactory instance=null;

	/**
	 * Returns the singleton DeviceFactory instance.
	 * @return the DeviceFactory instance
	 */
	public static DeviceFactory getInstance()
	{
		// Creates the factory lazily on the first call; later calls find the field set and return
		// that same object.
		if(instance==null) instance=new DeviceFactory();
		return instance;
	}

	/**
	 * Creates the primary BaseDevice matching the routeInfo model name.
	 * @param routeInfo device routing information
	 * @return the appropriate BaseDevice subclass, or DEFAULT if no match
	 */
	public BaseDevice createDevice(RouteInfo routeInfo)
	{
		// Starts from the shared fallback, so a name that matches no prefix, or lacks the trailing
		// space (for example exactly "AS200"), comes back as BaseDevice.DEFAULT.
		BaseDevice result=BaseDevice.DEFAULT;
		// Every prefix ends with its only space, so one prefix can begin another only if the two
		// are equal. No prefix repeats, so at most one branch can match, and the order of the
		// checks does not change the result. For example "SX-6CT 2" fails "SX-6C " at the T and
		// matches only "SX-6CT ". A null routeInfo or a null model name throws
		// NullPointerException here.
		if(routeInfo.getModelName().startsWith("AS200 ")) result=new As200Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("EX-32 ")) result=new WifiProbeDevice7(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SX-1CTS ")) result=new Sx1ctsDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-6C ")) result=new Sl6cWifiDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SS-6C ")) result=new Ss6cWifiDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-7C ")) result=new WhpDevice2(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SX-6C ")) result=new ProbeSession(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-1C ")) result=new Sh1cDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SS-6H ")) result=new Ss6hDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-2C ")) result=new Sh2cWifiDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SX-6CT ")) result=new Sx6ctDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SX-6CH ")) result=new Sx6chDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("WB-2 ")) result=new WbProfile(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SS-6CT ")) result=new Ss6ctWifiDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-6P ")) result=new WifiProbe3(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-5P ")) result=new SlProbeDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-6H ")) result=new Sl6hDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-7H ")) result=new Sl7hDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("DW-C1S ")) result=new WifiProbeDevice6(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("DW-L1S ")) result=new DwDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("DW-L2S ")) result=new DwProbeDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-5HS ")) result=new WlpDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("E8200 ")) result=new E8200Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("E8500 ")) result=new E8500Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("XR-1C ")) result=new Xr1cDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("XR-2C ")) result=new Xr2cDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-2P ")) result=new Sh2pProbe(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UL-1H ")) result=new Ul1hDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UL-1HS ")) result=new Ul1hsDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SC-1C ")) result=new Sc1cDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UX-8H ")) result=new WifiModuleDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("XR-8C ")) result=new Xr8cDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-3C ")) result=new WifiProbeDevice5(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-4C ")) result=new Sh4cDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-3H ")) result=new WlpProbe(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UX-8HS ")) result=new ProbeDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UX-8L ")) result=new Ux8lDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UX-2H ")) result=new WifiProbePlan(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UX-2L ")) result=new UxlDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-2S ")) result=new WifiProbeDevice4(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UX-2CS ")) result=new ProbeSetup(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SX-1CH ")) result=new WifiProbeDevice3(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SX-2CH ")) result=new WxpProbe(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-2R ")) result=new WifiProbe(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SX-6L ")) result=new Sx6lDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("RC-90 ")) result=new Rc90Probe(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-2CS ")) result=new Sh2csWifiDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("US-2A ")) result=new Us2aDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UL-15 ")) result=new UlcProbe(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SX-1PL ")) result=new WxpSxProfile(routeInfo.getModelName());

		// Compares by identity with DEFAULT. That one object is returned for every unmatched name,
		// so giving it an alias would carry into every later fallback result. A null or empty
		// alias leaves the new device's alias field untouched.
		if(result!=BaseDevice.DEFAULT&&routeInfo.getAlias()!=null&&routeInfo.getAlias().length()>0) result.alias=routeInfo.getAlias();
		return result;
	}

	/**
	 * Creates the secondary BaseDevice matching the routeInfo model name.
	 * @param routeInfo device routing information
	 * @return the appropriate secondary BaseDevice, or DEFAULT if no match
	 */
	public BaseDevice createSecondaryDevice(RouteInfo routeInfo)
	{
		// Uses the same scheme as createDevice with a separate list. Some names, such as "SL-7C ",
		// match in both methods and yield a different class from each: Sl7cProbe here, WhpDevice2
		// there. Names such as "UL-1E " or "US-1C " match only here, and names such as "AS200 "
		// match only in createDevice.
		BaseDevice result=BaseDevice.DEFAULT;
		// Each prefix again ends in its only space and none repeats, so at most one branch fires;
		// "UL-1HS 3" matches "UL-1HS " and no shorter prefix.
		if(routeInfo.getModelName().startsWith("UL-1E ")) result=new UlpProbe(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UW-1C ")) result=new UwpDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-7C ")) result=new Sl7cProbe(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SS-6H ")) result=new UsbProbeDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-1C ")) result=new WhpDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-2C ")) result=new WifiProbeDevice2(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-6H ")) result=new Sl6hV2Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-7H ")) result=new Sl7hV2Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("US-1C ")) result=new Us1cDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-6C ")) result=new Sl6cV2Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("64CH160V3F800 ")) result=new Ch160F800Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("64CH160V3F001 ")) result=new Ch160F001Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("DW-C1S ")) result=new DwC1sV2Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("DW-L1S ")) result=new DwDevice2(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UL-1HS ")) result=new Ul1hsV2Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UX-8H ")) result=new Ux8hV2Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UX-8HS ")) result=new ProbeUsbProfile(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-2S ")) result=new WhpProbe(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-3C ")) result=new Sh3cDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-4C ")) result=new UsbProbeDevice2(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UX-2CS ")) result=new Ux2csV2Device(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SH-2CS ")) result=new WifiProbeDevice(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UX-8L ")) result=new ProbeConfig(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("SL-5HS ")) result=new WlpProbe2(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("US-2A ")) result=new UsbProbe2(routeInfo.getModelName());
		else if(routeInfo.getModelName().startsWith("UL-15 ")) result=new UlcDevice(routeInfo.getModelName());
		// Applies the same alias rule as createDevice, keeping the alias off the shared DEFAULT
		// object.
		if(result!=BaseDevice.DEFAULT&&routeInfo.getAlias()!=null&&routeInfo.getAlias().length()>0) result.alias=routeInfo.getAlias();
		return result;
	}
}
