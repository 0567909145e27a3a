/*
 * Decrypts an LDAP credential read from the configuration JSON, picking one of two decryption
 * routines from a client setting. The serializer in this package picks its encryption routine by
 * the same test, so the setting pairs each encryption with its matching decryption.
 */
package zalmeno.crypto.gui.ldap;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.Constants;
import zalmeno.crypto.gui.utils.CryptUtils;

import java.io.IOException;

import secretstoreutils.SecretStore;

/**
 * Carica le credenziali di accesso al server ldap cifrate del file di configurazione e le decifra
 */
public class LdapPasswordDeserializer extends JsonDeserializer<String> {

	@Override
	public String deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException, JsonProcessingException
	{
		 
			// The setting defaults to "true" when absent, so only an explicit "false", in any
			// case, selects the custom-store routine; any other value falls through to the
			// password-based branch.
			if(ClientProperties.getInstance().get(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_LDAP,"true").equalsIgnoreCase("false"))
			{
				return CryptUtils.get().decryptByCustomStore(jsonParser.getText());
			}
			else{
				// Password-based decryption keyed on the two fixed constants; the raw JSON text is
				// passed in as the ciphertext.
				return SecretStore.DecryptByPassword(Constants.USER_NAME, 
						Constants.CRYPT_SALT, jsonParser.getText());
			}
	}

}
