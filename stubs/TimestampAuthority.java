// Stands in for an Authenticode timestamp server such as the default `app.windows.timestamping-server`
// (http://timestamp.digicert.com): it timestamps what it is sent with a key and self-signed certificate it makes at start.
// It speaks both protocols jsign uses: the legacy Authenticode one (a base64 DER request naming the signature to
// countersign, answered with a base64 PKCS#7 SignedData) and RFC 3161 (Content-Type application/timestamp-query).
// Run: java -cp <bcprov, bcutil and bcpkix jars> stubs/TimestampAuthority.java [port]
// It listens on 127.0.0.1 only (port 0 picks a free one) and prints its URL, then its certificate as PEM.

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimestampAuthority {
    public static void main(String[] args) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair key = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in Timestamp Authority");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 10 * 365 * 86_400_000L), name, key.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        JcaCertStore certs = new JcaCertStore(List.of(cert));
        AtomicLong serial = new AtomicLong(now);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            byte[] response;
            String type;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                SignerInfoGenerator signer = new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.getPrivate(), cert);
                if ("application/timestamp-query".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                    TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(signer,
                            new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                            new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
                    tokens.addCertificates(certs);
                    response = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                            .generate(new TimeStampRequest(body), BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
                    type = "application/timestamp-reply";
                } else {
                    // Authenticode: SEQUENCE { OID 1.3.6.1.4.1.311.3.2.1, ContentInfo { data, [0] OCTET STRING signature } }
                    ASN1Sequence request = ASN1Sequence.getInstance(Base64.getMimeDecoder().decode(body));
                    byte[] signature = ASN1OctetString.getInstance(ContentInfo.getInstance(request.getObjectAt(1)).getContent()).getOctets();
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(signer);
                    generator.addCertificates(certs);
                    response = Base64.getEncoder().encode(generator.generate(new CMSProcessableByteArray(signature), true).getEncoded("DER"));
                    type = "application/octet-stream";
                }
            } catch (Exception e) {
                status = 400;
                response = ("Bad timestamp request: " + e).getBytes();
                type = "text/plain";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.println("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----");
        System.out.flush();
    }
}
