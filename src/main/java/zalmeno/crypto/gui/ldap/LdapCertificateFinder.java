/*
 * Searches LDAP directories for user certificates and wraps each returned binary value as a
 * SourcedCertificate tagged LDAP. Each search method parses the endpoint URL for host and port
 * only, then connects anonymously with the base DN and 5000 when the user name or password is null
 * or empty, and with credentials followed by setBaseDN otherwise. It builds an AND filter from
 * escaped search values, runs advSearchEntries with 30 and reads the certificate attribute of each
 * entry. LDAP and URI errors are logged and not rethrown, so a failing endpoint or entry only adds
 * fewer certificates to the result. The multi-source methods join the per-endpoint results in list
 * order.
 */
package zalmeno.crypto.gui.ldap;

import zalmeno.crypto.gui.model.SourcedCertificate;
import zalmeno.crypto.gui.model.SourcedCertificate.CertificateSource;
import zalmeno.crypto.gui.properties.ClientProperties;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.ldap.LdapClient;
import it.actalis.ellips.capi.ldap.LdapEntry;
import it.actalis.ellips.capi.ldap.LdapException;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LdapCertificateFinder {
	
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	
	public static List<SourcedCertificate> find(LdapEndPoint ep, String displayName, String email) {
		
		List<SourcedCertificate> ret = new ArrayList<SourcedCertificate>();
		
		try {
			// The scheme and path of the URL are not used; URI.getPort() returns -1 when the URL
			// has no port, and that value is passed on as it is.
			URI ldapURI = new URI(ep.getUrl());
			
			LdapClient ldapClient = null;
			// A user name with no password, or the other way round, also takes the anonymous
			// branch.
			if (ep.getUserName() == null || ep.getUserName().isEmpty() || ep.getPassword() == null || ep.getPassword().isEmpty())
			{
				ldapClient = new LdapClient(
						ldapURI.getHost(),
						ldapURI.getPort(), 
						ep.getBase(),
						5000,
						ClientProperties.getInstance().getNetworkConfig());
			}
			else
			{
				ldapClient = new LdapClient(
					ldapURI.getHost(),
					ldapURI.getPort(),
					ep.getUserName(),
					ep.getPassword(),
					ClientProperties.getInstance().getNetworkConfig());
				ldapClient.setBaseDN(ep.getBase());
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("(&");
			if (email == null || email.equals(""))
			{ //nulla
			}
			else
				sb.append("(mail=").append(escapeFilterValue(email)).append(")");
	
			if (displayName == null || displayName.equals(""))
			{ //nulla
			}
			else
				sb.append("(cn=").append(escapeFilterValue(displayName)).append("\\/*)"); // forward slash in Filter
			
			if (sb.toString().equals("(&"))
				sb.append("(cn=*\\/*))"); // forward slash in Filter
			else
				sb.append(")");
			
			LdapEntry[] resultSet = ldapClient.advSearchEntries(sb.toString(), 30);
			
			for (LdapEntry curLdapEntry : resultSet) {
				try {
					// Only the ";binary" attribute is read here; unlike the LdapEndPointV2
					// overloads there is no retry with plain "userCertificate", so a failing entry
					// is only logged.
					byte[] binary = curLdapEntry.getBinAttribute("userCertificate;binary");
					
					ret.add(new SourcedCertificate(binary, CertificateSource.LDAP));
				} catch (CapiException | LdapException e) {
					logger.error(e.getMessage(), e);
				}
			}
			
		} catch (LdapException | URISyntaxException e) {
			logger.error(e.getMessage(), e);
		}
		
		return ret;
	}
	
	
	/**
	 * fieldValues[i] is paired with ep.getLdapType().getParams()[i], so the array must not be
	 * longer than the params array of the endpoint's type.
	 */
	public static List<SourcedCertificate> find(LdapEndPointV2 ep, String[] fieldValues) {
		
		List<SourcedCertificate> ret = new ArrayList<SourcedCertificate>();
		
		try {
			URI ldapURI = new URI(ep.getUrl());
			
			LdapClient ldapClient = null;
			if (ep.getUserName() == null || ep.getUserName().isEmpty() || ep.getPassword() == null || ep.getPassword().isEmpty())
			{
				ldapClient = new LdapClient(
						ldapURI.getHost(),
						ldapURI.getPort(), 
						ep.getBase(),
						5000,
						ClientProperties.getInstance().getNetworkConfig());
			}
			else
			{
				ldapClient = new LdapClient(
					ldapURI.getHost(),
					ldapURI.getPort(),
					ep.getUserName(),
					ep.getPassword(),
					ClientProperties.getInstance().getNetworkConfig());
				ldapClient.setBaseDN(ep.getBase());
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("(&");
			for (int i = 0; i < fieldValues.length; i++) {
				// Null, empty and whitespace-only values are skipped, so positions without a value
				// add no clause.
				if (StringUtils.isNotBlank(fieldValues[i])) {
					sb.append("(");
					String value = escapeFilterValue(fieldValues[i]);
					// With a "#VALUE#" placeholder, every occurrence is replaced and the value is
					// not appended again; e.g. prefix "|(cn=#VALUE# *)(displayname=* #VALUE#",
					// suffix ")" and "Rossi" give "(|(cn=Rossi *)(displayname=* Rossi))". Without
					// one, prefix "mail=" and "x(1)" give "(mail=x\281\29)".
					if(ep.getLdapType().getParams()[i].getQueryPrefix().indexOf("#VALUE#") != -1)
						sb.append(ep.getLdapType().getParams()[i].getQueryPrefix().replace("#VALUE#", value));
					else 
						sb.append(ep.getLdapType().getParams()[i].getQueryPrefix()).append(value);
					sb.append(ep.getLdapType().getParams()[i].getQuerySuffix()).append(")");
				}
			}

			
			if (sb.toString().equals("(&"))
				sb.append("(")
					.append(ep.getLdapType().getParams()[0].getQueryPrefix())
					.append("*\\/*))"); // forward slash in Filter
			else
				sb.append(")");
			
			LdapEntry[] resultSet = ldapClient.advSearchEntries(sb.toString(), 30);
			
			for (LdapEntry curLdapEntry : resultSet) {
				try {
					byte[] binary = curLdapEntry.getBinAttribute("userCertificate;binary");
					ret.add(new SourcedCertificate(binary, CertificateSource.LDAP));
				} catch (CapiException | LdapException e) {
					// in caso di LdapException si riprova con l'attributo "userCertificate"
					if(e instanceof LdapException){
						try {
							logger.debug("Fallback attribute management");
							byte[] binary = curLdapEntry.getBinAttribute("userCertificate");
							ret.add(new SourcedCertificate(binary, CertificateSource.LDAP));
						} catch (CapiException | LdapException e2) {
							logger.error(e2.getMessage(), e2);
						}
					}
					else
						logger.error(e.getMessage(), e);
				}
			}
			
		} catch (LdapException | URISyntaxException e) {
			logger.error(e.getMessage(), e);
		}
		
		return ret;
	}
	
	
	/**
	 * Esegue una ricerca di certificati restituendo la lista di tutti i certificati contenuti nelle entry LDAP trovate.
	 * 
	 * @param ep				the ldap end point
	 * @param fieldValues		i valori da inserire nella query
	 * @return				la lista di tutti i certificati estratti dalle entry ldap trovate.
	 */
	public static List<SourcedCertificate> findMultipleCertificate(LdapEndPointV2 ep, String[] fieldValues) {
		// Passes false, so every certificate value of every matching entry is returned.
		return findMultipleCertificate(ep, fieldValues, false);
	}
	
	
	/**
	 * Builds the same filter as find(LdapEndPointV2, String[]), but reads every value of the
	 * certificate attribute, returning all of them or, when the flag is set, only the one with the
	 * latest notAfter for each entry.
	 */
	public static List<SourcedCertificate> findMultipleCertificate(LdapEndPointV2 ep, String[] fieldValues, boolean takeOnlyTheMostRecentCertificate) {
		
		List<SourcedCertificate> ret = new ArrayList<SourcedCertificate>();
		
		try {
			URI ldapURI = new URI(ep.getUrl());
			
			LdapClient ldapClient = null;
			if (ep.getUserName() == null || ep.getUserName().isEmpty() || ep.getPassword() == null || ep.getPassword().isEmpty())
			{
				ldapClient = new LdapClient(
						ldapURI.getHost(),
						ldapURI.getPort(), 
						ep.getBase(),
						5000,
						ClientProperties.getInstance().getNetworkConfig());
			}
			else
			{
				ldapClient = new LdapClient(
					ldapURI.getHost(),
					ldapURI.getPort(),
					ep.getUserName(),
					ep.getPassword(),
					ClientProperties.getInstance().getNetworkConfig());
				ldapClient.setBaseDN(ep.getBase());
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("(&");
			for (int i = 0; i < fieldValues.length; i++) {
				if (StringUtils.isNotBlank(fieldValues[i])) {
					sb.append("(");
					String value = escapeFilterValue(fieldValues[i]);
					if(ep.getLdapType().getParams()[i].getQueryPrefix().indexOf("#VALUE#") != -1)
						sb.append(ep.getLdapType().getParams()[i].getQueryPrefix().replace("#VALUE#", value));
					else 
						sb.append(ep.getLdapType().getParams()[i].getQueryPrefix()).append(value);
					sb.append(ep.getLdapType().getParams()[i].getQuerySuffix()).append(")");
				}
			}
			
			if (sb.toString().equals("(&"))
				sb.append("(")
					.append(ep.getLdapType().getParams()[0].getQueryPrefix())
					.append("*\\/*))"); // forward slash in Filter
			else
				sb.append(")");
			
			// The debug lines, including the full filter, are formatted only when debug logging is
			// enabled.
			if (logger.isDebugEnabled())
			{
				logger.debug(String.format("ldap query to %s:%s", ldapURI.getHost(), ldapURI.getPort()));
				logger.debug(String.format("query: %s", sb.toString()));
			}
			
			LdapEntry[] resultSet = ldapClient.advSearchEntries(sb.toString(), 30);
			
			for (LdapEntry curLdapEntry : resultSet) {
				try {
					List<byte[]> binary = curLdapEntry.getListBinAttribute("userCertificate;binary");
					if(takeOnlyTheMostRecentCertificate){
						SourcedCertificate mostRecentCert = getMostRecentCertificate(binary);
						// The result is null when the attribute has no values, and such an entry
						// adds nothing.
						if(mostRecentCert != null)
							ret.add(mostRecentCert);
					} else {
						for(byte[] b: binary){
							ret.add(new SourcedCertificate(b, CertificateSource.LDAP));
						}
					}
				} catch (CapiException | LdapException e) {
					// in caso di LdapException si riprova con l'attributo "userCertificate"
					if(e instanceof LdapException){
						try {
							if (logger.isDebugEnabled())
							{
								logger.debug(new StringBuilder("current ldap entry attributes are:\n").append(curLdapEntry.toString()).toString());
								logger.debug("Fallback attribute management");
							}								
							List<byte[]> binary = curLdapEntry.getListBinAttribute("userCertificate");
							if(takeOnlyTheMostRecentCertificate){
								SourcedCertificate mostRecentCert = getMostRecentCertificate(binary);
								if(mostRecentCert != null)
									ret.add(mostRecentCert);
							} else {
								for(byte[] b: binary){
									ret.add(new SourcedCertificate(b, CertificateSource.LDAP));
								}
							}
						} catch (CapiException | LdapException e2) {
							logger.error(e2.getMessage(), e2);
						}
					}
					else
						logger.error(e.getMessage(), e);
				}
			}
			
		} catch (LdapException | URISyntaxException e) {
			logger.error(e.getMessage(), e);
		}
		
		return ret;
	}
	
	/**
	 * Escapes the five characters that are special in an LDAP filter value into backslash-hex
	 * form, e.g. "a*(b)" becomes "a\2a\28b\29"; all other characters, '/' included, are copied as
	 * they are. Callers pass only non-null values.
	 */
	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Parses each value and keeps the one whose notAfter is strictly later, so on a tie the
	 * earlier one stays; expiries t, t+2, t+1 in list order keep the second. An empty list gives
	 * null, and a value that fails to parse throws, which makes the caller log the error and skip
	 * the whole entry.
	 */
	private static SourcedCertificate getMostRecentCertificate(List<byte[]> listBinAttribute) throws CapiException {
		SourcedCertificate mostRecentCert = null;
		for(byte[] b: listBinAttribute){
			
			SourcedCertificate c = new SourcedCertificate(b, CertificateSource.LDAP);
			if(mostRecentCert == null || mostRecentCert.getInternalCert().getNotAfter().compareTo(
					c.getInternalCert().getNotAfter()) < 0)
				mostRecentCert = c;
		}
		return mostRecentCert;
	}


	/**
	 * A null or empty list gives an empty result; each endpoint goes through the single-value find
	 * with its attribute fallback.
	 */
	public static List<SourcedCertificate> findFromMultipleSourcesV2(List<LdapEndPointV2> eps, String[] fieldValues) {
		List<SourcedCertificate> certs = new ArrayList<SourcedCertificate>();
		if (eps != null && !eps.isEmpty()) {
			for (LdapEndPointV2 curEp : eps) {
				certs.addAll(find(curEp, fieldValues));
			}
		}
		return certs;
	}

	
	/**
	 * Come {@link #findFromMultipleSourcesV2(List, String[])}; ogni end point della lista deve essere un {@link LdapEndPointV2}.
	 */
	public static List<SourcedCertificate> findFromMultipleSources(List<LdapEndPoint> eps, String[] fieldValues) {
		List<SourcedCertificate> certs = new ArrayList<SourcedCertificate>();
		if (eps != null && !eps.isEmpty()) {
			for (LdapEndPoint curEp : eps) {
				// Endpoints that LdapEndPointLoader reads from file are deserialized as
				// LdapEndPointV2 and pass this cast; a plain LdapEndPoint throws
				// ClassCastException, which is not caught here.
				certs.addAll(find((LdapEndPointV2) curEp, fieldValues));
			}
		}
		return certs;
	}
	
	
	public static List<SourcedCertificate> findMultipleCertificateFromMultipleSources(List<LdapEndPoint> eps, String[] fieldValues, boolean takeOnlyTheMostRecentCertificate) {
		List<SourcedCertificate> certs = new ArrayList<SourcedCertificate>();
		if (eps != null && !eps.isEmpty()) {
			for (LdapEndPoint curEp : eps) {
				// The flag is passed unchanged to each endpoint, so with true every endpoint
				// returns at most one certificate per matching entry.
				certs.addAll(findMultipleCertificate((LdapEndPointV2) curEp, fieldValues, takeOnlyTheMostRecentCertificate));
			}
		}
		return certs;
	}
	
	public static List<SourcedCertificate> findMultipleCertificateFromMultipleSources(List<LdapEndPoint> eps, String[] fieldValues) {

		List<SourcedCertificate> certs = new ArrayList<SourcedCertificate>();
		if (eps != null && !eps.isEmpty()) {
			for (LdapEndPoint curEp : eps) {
				// Uses the two-argument overload, so every certificate of every entry is returned.
				certs.addAll(findMultipleCertificate((LdapEndPointV2) curEp, fieldValues));
			}
		}
		return certs;
	}
	
	

}
