/*
 * Collects a device profile's required GATT services and its firmware version rules. The
 * constructor calls the subclass factories createServices and createParsers, indexes the services
 * by UUID, and keeps both lists. detect then checks that a connection exposes every required
 * service. It picks the first rule whose keys appear in all three firmware descriptions and keeps
 * it as currentParser with its parsed versions. applyData routes an incoming UuidValue through the
 * service map to its characteristic request and sets the bytes on it.
 */
package com.zalrirel.android.ble.data;

import com.zalrirel.android.ble.gatt.BleConnection;
import com.zalrirel.android.util.Logger2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BLE Profile
 * 
 * 각 버전 및 기능별로 공통적으로 사용하는 것들을 모아놓은 것,
 * 자세한 것은 구현체를 참조할 것.
 */
public abstract class BleProfile {
	protected List<VersionRule> parsers;
	protected List<ServiceRequirement> services;
	protected VersionRule currentParser;
	/**
	 * Keyed by service UUID: if two services share a UUID, only the last stays here, while the
	 * services list and detect still see both.
	 */
	protected Map<UUID, ServiceRequirement> serviceMap = new HashMap<UUID, ServiceRequirement>();

	/**
	 * Holds one key per firmware description; a description matches when it contains that key, a
	 * hyphen and a number.
	 */
	public static class VersionRule {
		private final String firstKey;
		private final String secondKey;
		private final String thirdKey;
		
		private float firstVersion;
		private float secondVersion;
		private float thirdVersion;
		
		public VersionRule(String firstKey, String secondKey, String thirdKey) {
			super();
			this.firstKey = firstKey;
			this.secondKey = secondKey;
			this.thirdKey = thirdKey;
		}
		
		private boolean matchesKey(String firware, String key) {
			return buildPattern(firware, key).find();
		}
		
		private Matcher buildPattern(String firware, String key) {
			// The key is used as regex syntax, not quoted text; for example, key "ABC" against "fw
			// ABC-1.25" captures "1.25".
			return Pattern.compile(key + "-(\\d+\\.?\\d*)").matcher(firware);
		}
		
		private float parseVersion(String firware, String key) {
			Matcher matcher = buildPattern(firware, key);
			// Returns -1 when the key is absent; a capture such as "2." parses as 2.0.
			return (matcher.find() == true) ? Float.parseFloat(matcher.group(1)) : -1;
		}
		
		public boolean matches(String firstFw, String secondFw, String thirdFw) {
			return matchesKey(firstFw, firstKey) && matchesKey(secondFw, secondKey) && matchesKey(thirdFw, thirdKey);
		}
		
		/**
		 * detect calls this only after matches succeeds, so there each version is found and -1
		 * does not appear.
		 */
		public void updateVersions(String firstFw, String secondFw, String thirdFw) {
			firstVersion = parseVersion(firstFw, firstKey);
			secondVersion = parseVersion(secondFw, secondKey);
			thirdVersion = parseVersion(thirdFw, thirdKey);
		}

		public float getFirstVersion() {
			return firstVersion;
		}

		public float getSecondVersion() {
			return secondVersion;
		}

		public float getThirdVersion() {
			return thirdVersion;
		}
		
	}
	
	public BleProfile() {
		// The abstract factories run inside the base constructor, before any subclass field
		// initializers, so they must not depend on subclass instance state.
		setup(createServices(), createParsers());
	}
	
	private void setup(List<ServiceRequirement> services, List<VersionRule> parsers) {
		this.services = services;
		for (ServiceRequirement req : this.services) {
			serviceMap.put(req.getUuid(), req);
		}
		
		this.parsers = parsers;
	}
	
	/**
	 * Returns null when the value is null, the service is not in the profile, or the service has
	 * no such characteristic; otherwise it returns the profile's own request object with its bytes
	 * replaced.
	 */
	public GattRequest applyData(UuidValue value) {
		if (value == null) return null;
		
		ServiceRequirement serviceReq = getService(value.serviceUuid);
		if (serviceReq == null) return null;

		GattRequest gattRequest = serviceReq.getCharacteristic(value.characteristicUuid);
		if (gattRequest == null) return null;
		
		gattRequest.setValue(value.value);
		
		return gattRequest;
	}
	
	public ServiceRequirement getService(UUID uuid) {
		return serviceMap.get(uuid);
	}
	
	protected abstract List<VersionRule> createParsers();
	protected abstract String getLogTag();
	protected abstract List<ServiceRequirement> createServices();
	
	/**
	 * 디바이스의 FW에 적합한 버전인지 확인하기 위한 함수
	 */
	public boolean detect(BleConnection connection, String descriptionExternal, String descriptionInternal, String descriptionScanner) {
		// The first missing service logs and fails before any rule is tried, leaving currentParser
		// as it was.
		for (ServiceRequirement service : services) {
			if (connection.getService(service.getUuid()) == null) {
				Logger2.error(getLogTag(), "fail to find " + service.getUuid() + ", compatibility test fail");
				return false;
			}
		}
		
		// Rules are tried in list order and the first full match wins; if none match, false is
		// returned and any earlier currentParser stays.
		for (VersionRule rule : parsers) {
			if (rule.matches(descriptionExternal, descriptionInternal, descriptionScanner)) {
				currentParser = rule;
				currentParser.updateVersions(descriptionExternal, descriptionInternal, descriptionScanner);
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Null until a detect call succeeds.
	 */
	public VersionRule getCurrentParser() {
		return currentParser;
	}
}
