/*
 * Builds keys, a trust store and signed or altered taco packages once in a shared temp folder,
 * then runs Main.run on each package and checks its exit code and printed text. makeMaterial must
 * finish before any test: it fills keys and plain, writes trust.p12, sets the JVM-wide trust store
 * properties, and keeps a local timestamp server up only while the timestamped signings run.
 * assertRun swaps System.out to capture Main's output and restores it afterwards. The helpers
 * genkeypair and sign build command lines for tool, which runs the JDK's keytool or jarsigner,
 * while writeJar writes zip entries in map order.
 */
package com.elverel.connector.verifier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs Main on taco packages made at test time with the JDK's keytool and jarsigner:
 * a test CA, which the trust store holds, issues the signer certificates and the certificate of
 * a timestamp authority served here, whose timestamps fall within the expired certificate's dates.
 */
class MainTest {
	/**
	 * Protects both keys.p12 and trust.p12, and is also the password startTsa gives getKey for the
	 * tsa key.
	 */
	private static final String PASSWORD = "changeit";

	@TempDir
	static Path dir;
	private static Path keys;
	private static Path plain;

	@BeforeAll
	static void makeMaterial() throws Exception {
		// Must be set before the first genkeypair call, which hands this path to keytool.
		keys = dir.resolve("keys.p12");
		// The four-day backdated start lets the CA, signer and tsa certificates cover timestamps
		// dated 60 hours ago.
		genkeypair("ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-startdate", "-4d");
		genkeypair("signer", "-dname", "CN=Test Signer", "-signer", "ca", "-startdate", "-4d");
		genkeypair("tsa", "-dname", "CN=Test TSA", "-signer", "ca", "-startdate", "-4d",
			"-ext", "EKU:critical=timeStamping");
		// Valid from 72 hours ago for one day, so until 48 hours ago: a 60-hour-old timestamp
		// falls inside, but the present does not.
		genkeypair("expired", "-dname", "CN=Expired", "-signer", "ca", "-startdate", "-3d",
			"-validity", "1");
		// Carries only serverAuth as extended key usage, which the test expects Main to report as
		// "Bad extended key usage".
		genkeypair("server", "-dname", "CN=Server", "-signer", "ca", "-ext", "EKU=serverAuth");
		// Self-signed, since no -signer is given, so it links to no certificate in the trust
		// store.
		genkeypair("other", "-dname", "CN=Other");
		// A CA of the same name as the trusted one, but with a key of its own.
		genkeypair("fakeca", "-dname", "CN=Test CA", "-ext", "bc:c");
		genkeypair("forged", "-dname", "CN=Forged", "-signer", "fakeca");

		// Reopened from disk so the entries keytool wrote can be read in this process.
		KeyStore keyStore = KeyStore.getInstance(keys.toFile(), PASSWORD.toCharArray());
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		// Loading from null creates an empty store that holds only the CA certificate added next.
		trustStore.load(null, null);
		trustStore.setCertificateEntry("ca", keyStore.getCertificate("ca"));
		Path trustStorePath = dir.resolve("trust.p12");
		try (OutputStream out = Files.newOutputStream(trustStorePath)) {
			trustStore.store(out, PASSWORD.toCharArray());
		}
		// These properties are process-wide and stay set for every later test in this run.
		System.setProperty("javax.net.ssl.trustStore", trustStorePath.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

		Map<String, byte[]> entries = new LinkedHashMap<>();
		// The LinkedHashMap keeps the manifest as the first zip entry; removing it below yields
		// nomanifest.jar with only a.txt.
		entries.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8));
		entries.put("a.txt", "taco".getBytes(StandardCharsets.UTF_8));
		plain = writeJar("plain.jar", entries);
		entries.remove("META-INF/MANIFEST.MF");
		writeJar("nomanifest.jar", entries);

		// These three are signed without a timestamp, before the server starts.
		for (String alias : new String[] {"expired", "server", "other"}) {
			sign(alias);
		}
		HttpServer tsa = startTsa(keyStore);
		String tsaUrl = "http://localhost:" + tsa.getAddress().getPort() + "/";
		sign("signer", "-tsa", tsaUrl);
		// The expired certificate's taco signed once more, by a trusted signer with a timestamp.
		tool("jarsigner", List.of("-keystore", keys.toString(), "-storepass", PASSWORD, "-tsa", tsaUrl,
			"-signedjar", dir.resolve("cosigned.taco").toString(), dir.resolve("expired.taco").toString(),
			"signer"));
		// Stopping with a delay of zero ends the server at once; later signings need no timestamp.
		tsa.stop(0);
		// The forged signer carries the trusted CA's own certificate as its issuer.
		Path chain = dir.resolve("forged-chain.cer");
		// The file holds two DER certificates back to back, the leaf then the real CA, which
		// jarsigner reads as the chain. The CA matches fakeca by name, but its key did not sign
		// the forged certificate.
		try (OutputStream out = Files.newOutputStream(chain)) {
			out.write(keyStore.getCertificate("forged").getEncoded());
			out.write(keyStore.getCertificate("ca").getEncoded());
		}
		sign("forged", "-certchain", chain.toString());
	}

	@Test
	void verifiesTacoSignedByTrustedCa() {
		String printed = assertRun(0, "Taco verified.", "signer.taco");
		assertTrue(printed.contains("CN=Test Signer"), printed);
		assertTrue(printed.contains("Signature timestamp: "), printed);
	}

	@Test
	void rejectsUnsignedChangedOrManifestlessContent() throws IOException {
		assertRun(1, "There are unsigned files in the taco.", "plain.jar");
		assertRun(1, "taco is not signed.", "nomanifest.jar");

		Map<String, byte[]> entries = new LinkedHashMap<>();
		// Every entry is copied, signature files included, so only the new a.txt content differs
		// from what the manifest digests cover.
		try (ZipFile signed = new ZipFile(dir.resolve("signer.taco").toFile())) {
			for (ZipEntry entry : Collections.list(signed.entries())) {
				entries.put(entry.getName(), signed.getInputStream(entry).readAllBytes());
			}
		}
		entries.put("a.txt", "changed".getBytes(StandardCharsets.UTF_8));
		writeJar("changed.taco", entries);
		assertRun(1, "digest error for a.txt", "changed.taco");
	}

	@Test
	void rejectsSignerNotChainingToTrustedCa() {
		assertRun(1, "Path does not chain with any of the trust anchors", "other.taco");
		assertRun(1, "Signature does not match.", "forged.taco");
	}

	@Test
	void rejectsSignerCertificateOutsideItsUse() {
		assertRun(1, "The signer certificate has expired.", "expired.taco");
		// Another signer's timestamp doesn't date this signature.
		assertRun(1, "The signer certificate has expired.", "cosigned.taco");
		assertRun(1, "Bad extended key usage", "server.taco");
	}

	@Test
	void reportsUnopenableFileAndMissingArgument() {
		assertRun(1, "Failed to open taco package", "missing.taco");
		// With no argument Main returns 2; nothing is captured here.
		assertEquals(2, Main.run(new String[0]));
	}

	/** Runs Main on a file in the test folder; returns what it printed. */
	private static String assertRun(int code, String expected, String file) {
		// The finally block restores the original stream even if Main.run throws, so later output
		// is not lost.
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		int actual;
		try {
			actual = Main.run(new String[] {dir.resolve(file).toString()});
		} finally {
			System.setOut(original);
		}
		String printed = out.toString(StandardCharsets.UTF_8);
		// The captured output becomes the failure message, showing what Main printed.
		assertEquals(code, actual, printed);
		assertTrue(printed.contains(expected), printed);
		return printed;
	}

	/** Serves timestamps dated 60 hours ago, when the expired certificate was valid. */
	private static HttpServer startTsa(KeyStore keyStore) throws Exception {
		X509Certificate cert = (X509Certificate)keyStore.getCertificate("tsa");
		// Tokens are signed with the tsa key using SHA256withECDSA and embed the tsa certificate
		// added below.
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
			new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withECDSA",
				(PrivateKey)keyStore.getKey("tsa", PASSWORD.toCharArray()), cert),
			new JcaDigestCalculatorProviderBuilder().build().get(
				new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")),
			new ASN1ObjectIdentifier("1.2.3.4"));
		tokens.addCertificates(new JcaCertStore(List.of(cert)));
		TimeStampResponseGenerator responses =
			new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		// Port 0 lets the system pick a free port, read back through getAddress when the URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] response;
			try {
				// Every reply has serial 1 and a time 60 hours back, that is 60 × 3,600,000 =
				// 216,000,000 ms before now.
				response = responses.generate(new TimeStampRequest(exchange.getRequestBody()),
					BigInteger.ONE, new Date(System.currentTimeMillis() - 60 * 3600_000L)).getEncoded();
			} catch (TSPException e) {
				// The handler may throw only IOException, so TSPException is wrapped.
				throw new IOException(e);
			}
			exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
			// The exact length is sent because the body is fully encoded before the headers go
			// out.
			exchange.sendResponseHeaders(200, response.length);
			exchange.getResponseBody().write(response);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void genkeypair(String alias, String... options) throws Exception {
		// Every key is EC and lives in keys.p12; the caller's options follow the fixed arguments.
		List<String> args = new ArrayList<>(List.of("-genkeypair", "-keyalg", "EC", "-alias", alias,
			"-keystore", keys.toString(), "-storepass", PASSWORD));
		args.addAll(List.of(options));
		tool("keytool", args);
	}

	private static void sign(String alias, String... options) throws Exception {
		List<String> args = new ArrayList<>(List.of("-keystore", keys.toString(), "-storepass",
			PASSWORD, "-signedjar", dir.resolve(alias + ".taco").toString()));
		args.addAll(List.of(options));
		// jarsigner takes the input jar and then the alias after all options; every signing reads
		// plain.jar.
		args.addAll(List.of(plain.toString(), alias));
		tool("jarsigner", args);
	}

	private static void tool(String name, List<String> args) throws Exception {
		List<String> command = new ArrayList<>();
		// Takes the tool from the running JDK, not from the PATH.
		command.add(Path.of(System.getProperty("java.home"), "bin", name).toString());
		command.addAll(args);
		// Stderr is merged into stdout and read to the end before waitFor, so the pipe cannot fill
		// and block the tool, and its output explains a non-zero exit.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
	}

	private static Path writeJar(String name, Map<String, byte[]> entries) throws IOException {
		Path jar = dir.resolve(name);
		// Entries are written in the map's iteration order with the default deflate method.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue());
			}
		}
		return jar;
	}
}
