/* Stand-in for the LDAP directories the program searches: the UnboundID in-memory directory server on 127.0.0.1, holding people with certificates made by BouncyCastle. */
package zalmeno.stubs.ldap;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.RDN;

import java.net.InetAddress;
import java.util.EnumSet;

/**
 * One directory under one base DN. When a bind DN is given, searches need that bind.
 * Usage: LocalLdapServer [PORT1 [PORT2 [OUT_DIR]]] starts two directories for runs (0 = any free
 * port) and writes the test CA certificate to OUT_DIR/ca.cer.
 */
public class LocalLdapServer implements AutoCloseable {

    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    private static final long DAY = 24L * 3600 * 1000;

    private final InMemoryDirectoryServer server;
    private final String baseDN;

    private LocalLdapServer(InMemoryDirectoryServer server, String baseDN) {
        this.server = server;
        this.baseDN = baseDN;
    }

    public static LocalLdapServer start(int port, String baseDN, String bindDN, String bindPassword) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), port, null));
        if (bindDN != null) {
            config.addAdditionalBindCredentials(bindDN, bindPassword);
            config.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.SEARCH, OperationType.COMPARE));
        }
        // Entries are held only in memory, unlike a persistent directory: each start begins with
        // just the base entry, and everything added is gone once the server is shut down.
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        RDN rdn = new DN(baseDN).getRDN();
        server.add(new Entry(baseDN, new Attribute("objectClass", "top", "organization"),
                new Attribute(rdn.getAttributeNames()[0], rdn.getAttributeValues()[0])));
        server.startListening();
        return new LocalLdapServer(server, baseDN);
    }

    public int getPort() {
        return server.getListenPort();
    }

    public String getUrl() {
        return "ldap://127.0.0.1:" + getPort();
    }

    public String getBaseDN() {
        return baseDN;
    }

    /**
     * Adds an inetOrgPerson under the base: its cn values (the first names the entry), surname,
     * display name, mail and each certificate as a userCertificate;binary value.
     */
    public void addPerson(String[] cns, String surname, String displayName, String mail, X509Certificate... certs)
            throws Exception {
        List<Attribute> attributes = new ArrayList<>();
        attributes.add(new Attribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson"));
        attributes.add(new Attribute("cn", cns));
        attributes.add(new Attribute("sn", surname));
        attributes.add(new Attribute("displayName", displayName));
        attributes.add(new Attribute("mail", mail));
        if (certs.length > 0) {
            byte[][] values = new byte[certs.length][];
            for (int i = 0; i < certs.length; i++) {
                values[i] = certs[i].getEncoded();
            }
            attributes.add(new Attribute("userCertificate;binary", values));
        }
        server.add(new Entry(new DN(new RDN("cn", cns[0]), new DN(baseDN)), attributes));
    }

    @Override
    public void close() {
        server.shutDown(true);
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /**
     * Issues a certificate for subjectDN and key, signed by issuerKey under issuerDN, valid from
     * notBefore to notAfter, with the KeyUsage bits given (BouncyCastle KeyUsage constants). A CA
     * certificate also gets basic constraints.
     */
    public static X509Certificate issue(String subjectDN, PublicKey key, String issuerDN, PrivateKey issuerKey,
            Date notBefore, Date notAfter, int keyUsage, boolean ca) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Principal(issuerDN),
                BigInteger.valueOf(SERIAL.incrementAndGet()), notBefore, notAfter, new X500Principal(subjectDN), key);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    public static void main(String[] args) throws Exception {
        int port1 = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        int port2 = args.length > 1 ? Integer.parseInt(args[1]) : 10390;
        File outDir = new File(args.length > 2 ? args[2] : ".");

        long now = System.currentTimeMillis();
        String caDN = "CN=Local Test CA,O=Zalmeno Test,C=IT";
        KeyPair caKeys = newKeyPair();
        X509Certificate caCert = issue(caDN, caKeys.getPublic(), caDN, caKeys.getPrivate(), new Date(now - DAY),
                new Date(now + 3650 * DAY), KeyUsage.keyCertSign | KeyUsage.cRLSign, true);
        outDir.mkdirs();
        Files.write(new File(outDir, "ca.cer").toPath(), caCert.getEncoded());
        int usage = KeyUsage.digitalSignature | KeyUsage.keyEncipherment;

        LocalLdapServer first = start(port1, "o=Directory One,c=IT", null, null);
        LocalLdapServer second = start(port2, "o=Directory Two,c=IT", "cn=reader,o=Directory Two,c=IT", "reader-pwd");
        // cn holds "Surname Name", the fiscal code and "Surname Name/fiscal code". Mario Rossi has an
        // expired and a current certificate; the second directory holds Anna and Mario Bianchi.
        first.addPerson(new String[] {"Rossi Mario", "RSSMRA80A01H501U", "Rossi Mario/RSSMRA80A01H501U"}, "Rossi", "Mario Rossi", "mario.rossi@example.test",
                person("Mario Rossi", caDN, caKeys, now - 800 * DAY, now - 70 * DAY, usage),
                person("Mario Rossi", caDN, caKeys, now - 60 * DAY, now + 300 * DAY, usage));
        second.addPerson(new String[] {"Bianchi Anna", "BNCNNA85B41F205X", "Bianchi Anna/BNCNNA85B41F205X"}, "Bianchi", "Anna Bianchi", "anna.bianchi@example.test",
                person("Anna Bianchi", caDN, caKeys, now - 10 * DAY, now + 700 * DAY, usage));
        second.addPerson(new String[] {"Bianchi Mario", "BNCMRA70C01L219Y", "Bianchi Mario/BNCMRA70C01L219Y"}, "Bianchi", "Mario Bianchi", "mario.bianchi@example.test",
                person("Mario Bianchi", caDN, caKeys, now - 10 * DAY, now + 700 * DAY, usage));

        System.out.println("Directory One: " + first.getUrl() + " base " + first.getBaseDN() + " (anonymous)");
        System.out.println("Directory Two: " + second.getUrl() + " base " + second.getBaseDN()
                + " (user cn=reader,o=Directory Two,c=IT password reader-pwd)");
        System.out.println("CA certificate: " + new File(outDir, "ca.cer").getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            first.close();
            second.close();
        }));
        Thread.currentThread().join();
    }

    private static X509Certificate person(String name, String caDN, KeyPair caKeys, long from, long to, int usage)
            throws Exception {
        return issue("CN=" + name + ",O=Zalmeno Test,C=IT", newKeyPair().getPublic(), caDN, caKeys.getPrivate(),
                new Date(from), new Date(to), usage, false);
    }
}
