package com.elverel.connector.verifier;

public class Main {
    /**
     * Entry point for terminal running this app. Run this class by passing the
     * path to the signed JAR as an argument.
     * Exit codes indicate the following:
     *   0 VERIFIED
     *   1 NOT VERIFIED
     *   2 ERROR
     * @param args Passed-in arguments. First argument should be path to the JAR.
     */
    public static void main(final String[] args) {
    	System.exit(run(args));
    }

    /**
     * Returns the exit code instead of exiting. A wrong argument count, or a verifier that cannot
     * be built, gives 2.
     */
    static int run(final String[] args) {
    	if (args.length != 1) {
            System.out.println("Error: Missing argument.");
            return 2;
        }

        System.out.println("Verify signature: " + args[0]);
		try {
			JarVerifier jv = new JarVerifier();
			VerificationResult result = jv.verify(args[0]);
			return result.isVerified() ? 0 : 1;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return 2;
		}
    }
}
