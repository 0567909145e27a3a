/*
 * Keeps a static, lazily loaded list of LDAP endpoints read with Jackson from two JSON files: a
 * default file in the base folder and then a user file in the work folder, whose entries replace
 * defaults with the same name. The list is sorted by name only when it is loaded. Adding and
 * removing change the cached list in memory, and saveToFile writes the whole current list,
 * defaults included, to the work-folder file.
 */
package zalmeno.crypto.gui.ldap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LdapEndPointLoader {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Both paths are resolved once, when the class is initialized, from the client properties.
	 */
	private static final File LDAP_DATA_FILE = new File(ClientProperties.getInstance().get(AppProperties.WORK_FOLDER, "") + File.separator + "ldap.data");
	private static final File DEFAULT_LDAP_DATA_FILE = new File(ClientProperties.getInstance().get(AppProperties.BASE_FOLDER, "") + File.separator + "ldap_def.data");
	
	private static final ObjectMapper objectMapper;
	
	static {
		objectMapper = new ObjectMapper();
		// A JSON null for a primitive field such as groupSearch becomes the Java default value
		// instead of failing the whole file.
		objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
	}
	
	private static List<LdapEndPoint> cachedEndPoints;
	
	
	public static void load() {
		// Replaces any earlier cache; the sort restores an order, because loadFromFile builds the
		// list from a HashMap whose order is not defined.
		cachedEndPoints  = loadFromFile();
		
		Collections.sort(cachedEndPoints, new Comparator<LdapEndPoint>() {
			@Override
			public final int compare(LdapEndPoint a, LdapEndPoint b) {
				return a.getName().compareTo(b.getName());
			}
		});
	}
	
	public static List<LdapEndPoint> getEndPoints() {
		// The cached list itself is returned, not a copy, so addEndPoint and both removeEndPoint
		// methods change it in place.
		if (cachedEndPoints == null)
			load();
		
		return cachedEndPoints;
	}
	
	public static void addEndPoint(LdapEndPoint ep) {
		// The new endpoint is appended at the end and the list is not re-sorted until the next
		// load.
		getEndPoints().add(ep);
	}
	
	public static void removeEndPoint(LdapEndPoint ep) {
		if (ep == null) return;
		
		getEndPoints().remove(ep);
	}
	
	public static void removeEndPoint(String ldapName) {
		if (ldapName == null || ldapName.isEmpty()) return;
		
		List<LdapEndPoint> endPoints = getEndPoints();
		
		boolean removed = false;
		// The loop stops after the first match, so if endpoints were added with a repeated name,
		// only the first of them is removed.
		for (int i = 0; !removed && i < endPoints.size(); i++) {
			if (ldapName.equals(endPoints.get(i).getName())) {
				endPoints.remove(i);
				removed = true;
			}
		}
	}
	
	public static void saveToFile() {
		try {
			// The IOException is printed and logged, not rethrown, so callers cannot tell whether
			// the save worked.
			objectMapper.writeValue(LDAP_DATA_FILE, getEndPoints());
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
		}
	}
	
	private static List<LdapEndPoint> loadFromFile() {
		
		Map<String, LdapEndPoint> ret = new HashMap<String, LdapEndPoint>();
		
		// The default file is read first, so a same-named entry from the user file overwrites it
		// in the map.
		if (DEFAULT_LDAP_DATA_FILE.exists())
			fromFile(DEFAULT_LDAP_DATA_FILE, ret);
		
		if (LDAP_DATA_FILE.exists())
			fromFile(LDAP_DATA_FILE, ret);

		// A new ArrayList is returned, so the cache stays modifiable for add and remove.
		return new ArrayList<LdapEndPoint>(ret.values());
	}
	
	private static void fromFile(File f, Map<String, LdapEndPoint> map) {
		try {
			// Entries are read as LdapEndPointV2, which ignores unknown JSON properties; if the
			// file cannot be read, its entries are skipped and the map keeps whatever it already
			// holds.
			List<LdapEndPointV2> fileEndPoints = objectMapper.readValue(f, new TypeReference<List<LdapEndPointV2>>() {});
			
			for (LdapEndPoint v : fileEndPoints) {
				map.put(v.getName(), v);
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
}
