/* Stand-in for the crypto library's LDAP entry: one search result with its attributes, read through the UnboundID SDK. */
package it.actalis.ellips.capi.ldap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

public class LdapEntry {

    private final Entry entry;

    LdapEntry(Entry entry) {
        this.entry = entry;
    }

    /** The first value of the attribute; the name may carry options, e.g. "userCertificate;binary". */
    public byte[] getBinAttribute(String name) throws LdapException {
        return attribute(name).getValueByteArray();
    }

    /** Every value of the attribute, in the order the server sent them. */
    public List<byte[]> getListBinAttribute(String name) throws LdapException {
        return new ArrayList<>(Arrays.asList(attribute(name).getValueByteArrays()));
    }

    private Attribute attribute(String name) throws LdapException {
        Attribute attribute = entry.getAttribute(name);
        if (attribute == null || !attribute.hasValue()) {
            throw new LdapException("Attribute " + name + " not found in " + entry.getDN());
        }
        return attribute;
    }

    /** The DN and one line an attribute; binary values are shown by their length. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("dn: ").append(entry.getDN());
        for (Attribute attribute : entry.getAttributes()) {
            sb.append('\n').append(attribute.getName()).append(':');
            for (byte[] value : attribute.getValueByteArrays()) {
                String text = new String(value, java.nio.charset.StandardCharsets.UTF_8);
                boolean printable = text.chars().allMatch(c -> c >= 0x20 && c != 0xfffd);
                sb.append(' ').append(printable ? text : "<" + value.length + " bytes>");
            }
        }
        return sb.toString();
    }
}
