package my.bririlia.signetclient;

/**
 * What SignetClient.verifyCMS finds in a signed request: its content and signer certificate (PEM
 * bytes) with status 0, or no content and the error code.
 */
public class CMS_Output {
	public byte[] signedData;
	public byte[] signerCert;
	public int status;
}
