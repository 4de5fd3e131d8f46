/*
 * Checks that a signed JAR is signed throughout by trusted signers and reports the outcome as a
 * VerificationResult. The constructor builds one PKIX validator and parameter set from the
 * platform's default trust store, with CRL-only soft-fail revocation checking. verify reads every
 * non-signature entry so JarFile checks its digest, then collects that entry's code signers. Each
 * signer chain not yet seen in this call goes through verifyCertChain, which checks dates, the
 * leaf's key usage and the PKIX path. A timestamp that isTimestampTrusted accepts moves the date
 * check to the signing time.
 */
package com.elverel.connector.verifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Security;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class JarVerifier  {
	/**
	 * PKIX validator shared by verifyCertChain and isTimestampTrusted; its revocation checker is
	 * the one attached to m_validatorParams.
	 */
	private CertPathValidator m_validator;
	/**
	 * Holds the trust anchors from the first X509TrustManager and the revocation checker, and sets
	 * no date, so validation runs at the current time.
	 */
	private PKIXParameters m_validatorParams;
	/**
	 * Signer chains already validated in the current verify call, so a chain shared by many
	 * entries is validated and listed only once; verify clears it on entry.
	 */
	private List< List < ? extends Certificate > > m_validatedCertChains =
		new ArrayList<List< ? extends Certificate> >();

	private List<Timestamp> m_timestamps;

	/**
	 * Throws when no X509TrustManager is offered, because then neither field is set. The
	 * properties set here are process-wide and so affect other code in the same JVM.
	 */
	public JarVerifier() throws Exception {
		// Disable OCSP; revocation is checked through the CRL distribution points instead.
		Security.setProperty("ocsp.enable", "false");

		// Enable CDP so we can retrieve the cert-revocation lists specified in the certificates.
		System.setProperty("com.sun.security.enableCRLDP", "true");

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
			TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the platform's default trust store.
		trustManagerFactory.init((KeyStore)null);
		TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
		// Only the first X509TrustManager is used; the loop breaks after configuring it.
		for (TrustManager trustManager : trustManagers) {
			if (!(trustManager instanceof X509TrustManager)) {
				continue;
			}

			Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
			X509TrustManager x509TrustManager = (X509TrustManager)trustManager;
			for (X509Certificate cert : x509TrustManager.getAcceptedIssuers()) {
				// A null name-constraints argument means the anchor imposes no name constraints.
				anchors.add(new TrustAnchor(cert, null));
			}
			// PKIXParameters rejects an empty anchor set with InvalidAlgorithmParameterException,
			// which propagates out of the constructor.
			m_validatorParams = new PKIXParameters(anchors);
			m_validator = CertPathValidator.getInstance("PKIX");
			// An unknown revocation status is accepted; the rest of the path is still validated.
			PKIXRevocationChecker revocationChecker =
				(PKIXRevocationChecker)m_validator.getRevocationChecker();
			// PREFER_CRLS together with NO_FALLBACK means only CRLs are consulted, with no OCSP as
			// backup.
			revocationChecker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.PREFER_CRLS,
				PKIXRevocationChecker.Option.NO_FALLBACK, PKIXRevocationChecker.Option.SOFT_FAIL));
			m_validatorParams.addCertPathChecker(revocationChecker);
			break;
		}

		if ( m_validator == null || m_validatorParams == null ) {
			throw new Exception("Failed to initialize taco signature verifier.");
		}
	}

	/**
	 * Returns a failed result at the first problem, with the reason in the messages. It passes
	 * only when every non-signature entry is signed and every distinct signer chain validates.
	 * Every exit closes the JarFile and prints the result through log. The returned timestamp is
	 * the last trusted signer timestamp seen.
	 */
	public VerificationResult verify(String tacoPath) {
		m_validatedCertChains.clear();
		List<String> messages = new ArrayList<String>();
		List<String> certs = new ArrayList<String>();
		Date timestamp = null;

		JarFile jarFile = null;

		try {
			// Passing true makes JarFile verify signatures, so reading an entry whose digest does
			// not match throws SecurityException.
			jarFile = new JarFile(tacoPath, true);
		} catch (IOException e) {
			messages.add("Failed to open taco package " + tacoPath);
			messages.add(e.getMessage());
			VerificationResult result = new VerificationResult(false, certs, messages, null);
			log(result);
			return result;
		}

		try {
			Manifest man = jarFile.getManifest();
			// A JAR without a manifest cannot carry signatures.
			if (man == null) {
				messages.add("taco is not signed.");
				VerificationResult result = new VerificationResult(false, certs, messages, null);
				close(jarFile);
				log(result);
				return result;
			}
		} catch (IOException ioe) {
			messages.add("taco is not signed.");
			messages.add(ioe.getMessage());
			VerificationResult result = new VerificationResult(false, certs, messages, null);
			close(jarFile);
			log(result);
			return result;
		}

		// Ensure all the entries' signatures verify correctly
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();

			// Every file must be signed except the signature files themselves.
			if (je.isDirectory() || isSigningEntry(je))
				continue;
			try {
				InputStream is = jarFile.getInputStream(je);
				// The entry must be read to the end, because JarFile checks its digest only then,
				// and getCodeSigners stays null until that happens.
				while (is.read(buffer, 0, buffer.length) != -1) {
					// we just read. this will throw a security exception if the signature is bad
				}
				is.close();
			} catch (SecurityException  | IOException se) {
				messages.add("There are unsigned files in the taco.");
				messages.add(se.getMessage());
				VerificationResult result = new VerificationResult(false, certs, messages, null);
				close(jarFile);
				log(result);
				return result;
			}

			// Null here means no signature file covers the entry, for example a file added after
			// signing.
			CodeSigner[] signers = je.getCodeSigners();
			if (signers == null) {
				messages.add("There are unsigned files in the taco.");
				VerificationResult result = new VerificationResult(false, certs, messages, null);
				close(jarFile);
				log(result);
				return result;
			}
			// An entry may carry several signers, and each one must pass.
			for (CodeSigner signer : signers) {
				Timestamp ts = signer.getTimestamp();
				Date signerTimestamp = null;
				// An absent or untrusted timestamp leaves signerTimestamp null, so that signer's
				// chain is checked against the current time.
				if (ts != null && isTimestampTrusted(ts))
					timestamp = signerTimestamp = ts.getTimestamp();

				List<? extends Certificate> signingCerts = signer.getSignerCertPath().getCertificates();
				if (signingCerts == null || signingCerts.size() == 0) {
					messages.add("There are unsigned files in the taco.");
					VerificationResult result =
						new VerificationResult(false, certs, messages, timestamp);
					close(jarFile);
					log(result);
					return result;
				}

				boolean chainValidated = false;
				// List equality compares certificates element by element, so only an identical
				// chain in the same order is skipped.
				for (List< ? extends Certificate> validated : m_validatedCertChains) {
					if (validated.equals(signingCerts)) {
						chainValidated = true;
						break;
					}
				}

				if (!chainValidated) {
					for (Certificate cert: signingCerts) {
						// Subjects are recorded before validation, so a failed result still names
						// the chain that failed.
						certs.add(((X509Certificate)cert).getSubjectX500Principal().toString());
					}
					if (!verifyCertChain(signingCerts, messages, signerTimestamp)) {
						messages.add("The signer certificate chain is not validated.");
						VerificationResult result =
							new VerificationResult(false, certs, messages, timestamp);
						close(jarFile);
						log(result);
						return result;
					}

					m_validatedCertChains.add(signingCerts);
				}
			}
		}

		// Everything in the taco has been checked and nothing in the taco is modified.
		VerificationResult result = new VerificationResult(true, certs, messages, timestamp);
		close(jarFile);
		log(result);
		return result;
	}

	/**
	 * Checks each certificate's dates against the signature time when one is given, otherwise
	 * against now, then checks the leaf's key usage and runs PKIX validation. Each failure adds a
	 * message and returns false. For example, a leaf that expired last year but has a trusted
	 * timestamp from before expiry passes checkValidity(timestamp), and the later PKIX EXPIRED
	 * reason is then accepted.
	 */
	private boolean verifyCertChain(List<? extends Certificate> chain, List<String> messages,
			Date timestamp) {
		List<X509Certificate> x509Chain = new ArrayList<X509Certificate>(chain.size());
		for (int i = 0; i < chain.size(); i++) {
			X509Certificate xc = (X509Certificate)chain.get(i);
			try {
				if (timestamp == null) {
					xc.checkValidity();
				} else {
					xc.checkValidity(timestamp);
				}
				if (i == 0 && !checkKeyUsage(xc, messages)) { // Only the signer certificate
					return false;
				}
			} catch (CertificateExpiredException e) {
				messages.add("The signer certificate has expired.");
				return false;
			} catch (CertificateNotYetValidException e) {
				messages.add("The signer certificate is not yet valid.");
				return false;
			}
			x509Chain.add(xc);
		}

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			CertPath path = cf.generateCertPath(x509Chain);
			// The parameters carry no date, so this validates at the current time; that is why an
			// expired certificate can fail here even after passing the timestamp check above.
			m_validator.validate(path, m_validatorParams);
			return true;
		} catch (CertificateException e) {
			messages.add("CertificateException");
			messages.add(e.getMessage());
			return false;
		} catch (InvalidAlgorithmParameterException e) {
			messages.add("InvalidAlgorithmParameterException");
			messages.add(e.getMessage());
			return false;
		} catch (CertPathValidatorException e) {
			if (timestamp != null
					&& e.getReason().equals(CertPathValidatorException.BasicReason.EXPIRED)) {

				// Expiry was already checked above against the signature timestamp,
				// so an expired certificate is accepted here.
				return true;
			}
			else {
				messages.add(e.getMessage());
				if (e.getCause() != null) {
					messages.add(e.getCause().getMessage());
				}
				return false;
			}
		}
	}

	/**
	 * Trusts a timestamp only if the timestamping authority's chain validates against the same
	 * anchors and revocation settings as of the time the timestamp claims. Working on a clone
	 * keeps setDate from changing the shared parameters used for signer chains.
	 */
	private boolean isTimestampTrusted(Timestamp ts) {
		try {
			PKIXParameters params = (PKIXParameters)m_validatorParams.clone();
			params.setDate(ts.getTimestamp());
			m_validator.validate(ts.getSignerCertPath(), params);
			return true;
		} catch (CertPathValidatorException | InvalidAlgorithmParameterException e) {
			return false;
		}
	}

	private boolean checkKeyUsage(X509Certificate userCert, List<String> messages) {
		boolean[] keyUsage = userCert.getKeyUsage();
		if (keyUsage != null) {
			// Padding to nine entries keeps the indexing in range when the extension encodes fewer
			// bits; bit 0 is digitalSignature and bit 1 nonRepudiation, and at least one must be
			// set.
			keyUsage = Arrays.copyOf(keyUsage, 9);
			if (!keyUsage[0] && !keyUsage[1]) {
				messages.add("Bad key usage");
				return false;
			}
		}

		// checks extended key usage
		try {
			// Null means the certificate has no extended key usage extension, which is accepted.
			List<String> xKeyUsage = userCert.getExtendedKeyUsage();
			if (xKeyUsage != null
					&& !xKeyUsage.contains("2.5.29.37.0") // anyExtendedKeyUsage OID
					&& !xKeyUsage.contains("1.3.6.1.5.5.7.3.3")) { // code signing OID
				messages.add("Bad extended key usage");
				return false;
			}
		} catch (CertificateParsingException e) {
			// don't do strict extended key usage checking
			return true;
		}
		return true;
	}

	/**
	 * Matches signature-related files directly inside META-INF, compared in upper case. Example:
	 * META-INF/CERT.RSA matches, but META-INF/sub/CERT.RSA does not, because of the slash check,
	 * so verify requires that file to be signed like any other entry.
	 */
	private boolean isSigningEntry(JarEntry je) {
		// A fixed locale avoids locale-specific case mapping, such as the Turkish dotless i.
		String name = je.getName().toUpperCase(Locale.ENGLISH);
		if (name.startsWith("META-INF/")) {
			// 9 is the length of "META-INF/".
			name = name.substring(9);
			if (name.contains("/"))
				return false;
			if (name.equals("MANIFEST.MF") || name.equals("INDEX.LIST"))
				return true;
			if (name.endsWith(".SF") || name.endsWith(".DSA")
					|| name.endsWith(".RSA") || name.endsWith(".EC"))
				return true;
			if (name.startsWith("SIG-"))
				return true;
		}

		return false;
	}

	private static void close(JarFile jarFile) {
		try {
			jarFile.close();
		} catch (IOException e) {
			// the result is decided already
		}
	}

	/**
	 * Prints the verdict, then the timestamp, signer subjects and messages, each only if present,
	 * then a blank line.
	 */
	private static void log(VerificationResult result) {
		if (result.isVerified()) {
			System.out.println("Taco verified.");
		} else {
			System.out.println("Taco is unsigned or the signer certificate is not trusted.");
		}

		Date timestamp = result.getTimestamp();
		if (timestamp != null) {
			System.out.println("Signature timestamp: " + timestamp);
		}

		String certs = result.getCerts();
		// An empty string comes from an empty list joined in VerificationResult.
		if (certs != null && certs.length() > 0) {
			System.out.println("Signed by:\n" + certs);
		}

		String messages = result.getMessages();
		if (messages != null && messages.length() > 0) {
			System.out.println(messages);
		}

		System.out.println();
	}
}
