/*
 * Encrypts an LDAP credential before Jackson writes it into the configuration JSON. It chooses the
 * routine by the same client setting and test the deserializer uses, so each written value is read
 * back by the matching decryption. The encrypted result is written as one JSON value in place of
 * the plain password.
 */
package zalmeno.crypto.gui.ldap;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import zalmeno.crypto.gui.properties.AppProperties;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.utils.Constants;
import zalmeno.crypto.gui.utils.CryptUtils;

import java.io.IOException;

import secretstoreutils.SecretStore;

/*
 * Serializza le credenziali di accesso al server ldap nel file di configurazione cifrandole
 */
public class LdapPasswordSerializer extends JsonSerializer<String> {

    @Override
    public void serialize(String password, JsonGenerator jgen, SerializerProvider serializerProvider) throws 
    IOException {
        // An absent setting reads as "true", so encryption goes through the custom store only when
        // the value is "false", ignoring case.
        if(ClientProperties.getInstance().get(AppProperties.DISABLE_SYMMETRIC_ENCRYPT_LDAP,"true").equalsIgnoreCase("false"))
        {
        	
            jgen.writeObject(CryptUtils.get().encryptByCustomStore(password));
        }
        else{
            // Uses the same constant pair as the deserializer's password branch, which needs it to
            // decrypt this output.
            jgen.writeObject(SecretStore.CryptByPassword(Constants.USER_NAME, 
                    Constants.CRYPT_SALT, password));
        }
    }

}
