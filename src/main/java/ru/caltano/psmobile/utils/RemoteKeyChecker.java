/*
 * Fetches a signed token from a remote manager service and checks it before the app relies on it.
 * getRemoteToken sends device details as HTTP request headers, reads the plain-text reply and
 * hands it to checkRemoteToken. checkRemoteToken verifies an RSA SHA1 signature with the embedded
 * public key and then parses the signed payload. Every outcome, including network and parse
 * failures, comes back as a RemoteCheckResult whose ErrorCode is one of the ERROR_ constants, so
 * callers branch on that object instead of catching exceptions.
 */
package ru.caltano.psmobile.utils;

import android.os.Build;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteKeyChecker {

	/**
	 * Outcome of a token check; Enabled is true only for a signed "enable" payload whose
	 * next-check date is later than the current time, and ErrorCode says why it is false
	 * otherwise.
	 */
	public static class RemoteCheckResult
	{
		public boolean Enabled;
		public String Token;
		public String SerialNumber;
		public Date ValidityPeriodEnd;
		public int ErrorCode;
		public String ErrorMessage;
		
		/**
		 * Leaves Token null; used for every failure and for the signed "disable" payload.
		 */
		public RemoteCheckResult(boolean enabled, String SerialNumber, Date validityPeriodEnd, int errorCode, String errorMessage)
		{
			Enabled = enabled;
			ValidityPeriodEnd = validityPeriodEnd;			
			ErrorCode = errorCode;
			ErrorMessage = errorMessage;
			this.SerialNumber = SerialNumber;
		}
		
		/**
		 * Used only on the success path of checkRemoteToken, where Token holds the whole signed
		 * response string as received.
		 */
		public RemoteCheckResult(boolean enabled, String SerialNumber, Date validityPeriodEnd, int errorCode, String errorMessage, String Token)
		{
			Enabled = enabled;
			ValidityPeriodEnd = validityPeriodEnd;			
			ErrorCode = errorCode;
			ErrorMessage = errorMessage;
			this.Token = Token;
			this.SerialNumber = SerialNumber;
		}		
	}
	
	public static final int ERROR_OK = 0; 
	public static final int ERROR_NETWORK = 1;
	public static final int ERROR_SECURITY = 2;
	public static final int ERROR_OTHER = 3;
	
	/**
	 * getRemoteToken sends its parameters to this URL as request headers, not in a query string.
	 */
	private static final String managerServiceURL = "http://service.example:8080/psmobile/index.php";
	/**
	 * Base64 text of an X.509-encoded RSA public key; readKeyFromString decodes it to verify
	 * response signatures.
	 */
	private static final String PublicKey =
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDf31TC1vqJPJ0CWMad1WzC" +
			"sWqmAxn6lMAbrehbj+BolPwxeWJKC1jZDSclDDR2rhxnViIqF29DmGCqForU" +
			"WGLI15qHiABUFvG3eOX0E/sTPyLiSMg0a8CxCRrAdUBoObEnualQ8ip6z7nQ" +
			"lZtN1GAg4rbJCjOmc+Das1f59v97fwIDAQAB";

	/**
	 * Reads the whole file into a buffer sized by the file length and builds an RSA key from those
	 * bytes as an X.509 key spec.
	 */
	private static PublicKey readKeyFromFile(String keyFileName) throws GeneralSecurityException 
	{
		File file = new File(keyFileName);
	    int size = (int) file.length();
	    byte[] bytes = new byte[size];
	    try {
	        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
	        buf.read(bytes, 0, bytes.length);
	        buf.close();
	    } catch (IOException e) {}
	    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(bytes);
	    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    return keyFactory.generatePublic(pubKeySpec);
	}

	private static PublicKey readKeyFromString(String keyString) throws GeneralSecurityException 
	{    
	    // Flag 0 is Base64.DEFAULT; the decoded bytes must form an X.509 public key structure or
	    // generatePublic throws.
	    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.decode(keyString.getBytes(), 0));
	    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    return keyFactory.generatePublic(pubKeySpec);
	}

	// Token format: "<payload>::<base64 SHA1withRSA signature of payload>"
	public static RemoteCheckResult checkRemoteToken(String data)
	{
		if ( data.equals(""))
			return new RemoteCheckResult(false,null, null, ERROR_OTHER, "");
		// Splitting on "::" puts the payload in parts[0] and the Base64 signature in parts[1]; any
		// further parts are ignored.
		String[] parts = data.split("::");
		if (parts.length < 2)
			return new RemoteCheckResult(false,"",null, ERROR_OTHER, "Wrong response format");
		PublicKey publicKey;
		try {
		    publicKey = readKeyFromString(PublicKey);
		} catch (GeneralSecurityException e) {
		    e.printStackTrace();
			return new RemoteCheckResult(false,null, null, ERROR_SECURITY, e.getMessage());
		}    
		Signature sig = null;
		try {
			sig = Signature.getInstance("SHA1withRSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return new RemoteCheckResult(false,null, null, ERROR_SECURITY, e.getMessage());
		}
	    try {
			sig.initVerify(publicKey);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return new RemoteCheckResult(false,null, null, ERROR_SECURITY, e.getMessage());
		}
	    try {
			// The signature covers only the payload's ASCII bytes, so the server must sign exactly
			// that text.
			sig.update(parts[0].getBytes("ASCII"));
		} catch (SignatureException e1) {
			e1.printStackTrace();
			return new RemoteCheckResult(false,null, null, ERROR_SECURITY, e1.getMessage());
		} catch (UnsupportedEncodingException e) {
			return new RemoteCheckResult(false,null, null, ERROR_OTHER, e.getMessage());
		}			    
	    boolean verifyResult = false;
		try {
			verifyResult = sig.verify(Base64.decode(parts[1], 0));
		} catch (SignatureException e) {
			return new RemoteCheckResult(false,null, null, ERROR_SECURITY, e.getMessage());
		}
		// No field of the payload is used until this check passes.
		if (!verifyResult)
			return new RemoteCheckResult(false,null, null, ERROR_SECURITY, "Signature mismatch");	    
		// A signed "disable" payload is a valid answer, not an error: ErrorCode is ERROR_OK while
		// Enabled stays false, and the raw response goes into ErrorMessage.
		if (verifyResult && parts[0].equals("disable"))
			return new RemoteCheckResult(false, null,null, ERROR_OK, data);
	    Date nextCheckDate = new Date(0);
		// find() accepts the pattern anywhere in the payload; group 1 is the serial number and
		// group 2 is either "forever" or a date-time.
		final Pattern pattern = Pattern.compile("enable (\\S+) nextdate (\\S+)");
		final Matcher matcher = pattern.matcher(parts[0]);
		if (matcher.find())
		{
			String serialNumber = matcher.group(1);
			
			// "forever" sets the date 100000 ms (100 seconds) ahead, so this result comes out
			// enabled.
			if (matcher.group(2).equals("forever"))
				nextCheckDate = new Date(System.currentTimeMillis() + 100000L);
			else
			{
		    	// Hours and minutes follow '#' separators because group 2 is \S+ and cannot
		    	// capture a space; the text is parsed in the device's default time zone.
		    	SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd#HH#mm");
		    	try {
					nextCheckDate = fmt.parse(matcher.group(2));
				} catch (ParseException e) {
					return new RemoteCheckResult(false,null, null, ERROR_OTHER, "Cannot parse date");
				}			
			}
		    Date currentDate = new Date();
			// A next-check date already in the past still yields ERROR_OK, but with Enabled false.
			return new RemoteCheckResult(nextCheckDate.after(currentDate), serialNumber, nextCheckDate, ERROR_OK, "", data); 
		}
		else		
			return new RemoteCheckResult(false,"",null, ERROR_OTHER, "Wrong response format");
	}
	
	/**
	 * Performs a blocking HTTP request, so it must run off the Android main thread.
	 */
	public static RemoteCheckResult getRemoteToken(String deviceType, String uniqueDeviceID)
	{
		URL url = null;
		try {
			url = new URL(managerServiceURL);
		} catch (MalformedURLException e) {
		}
		String resp = "";
		try {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestProperty("devType", deviceType);
			con.setRequestProperty("serialNum", uniqueDeviceID);
			con.setRequestProperty("device", Build.BRAND + " " + Build.MODEL);
			con.setRequestProperty("device", Build.BRAND + " " + Build.MODEL);
			con.setRequestProperty("osVer", Build.VERSION.RELEASE);
			Time now = new Time();
			now.setToNow();
			// Sends the device clock as an RFC 3339 date-time with the local offset; false asks
			// for a full date-time, not a date only.
			con.setRequestProperty("system_time", now.format3339(false));
			con.setUseCaches (false);
			con.setDoInput(true);
			con.setDoOutput(true);
			// Only connecting is limited to 5 seconds; reads use the default timeout.
			con.setConnectTimeout(5000);
            BufferedInputStream buf = new BufferedInputStream(con.getInputStream());
            int k = 0;
            // Reads 128-byte chunks while the stream reports bytes available, appending each chunk
            // as ASCII text.
            do
            {
            	byte[] b = new byte[128]; 
            	k = buf.read(b);
           		if (k > 0) resp += new String( b, 0, k, "ASCII");            	
            	
            } while ( buf.available()> 0 );
            // An HTML page is not a token, so it is reported as ERROR_OTHER with an empty message.
            if (resp.contains("<html>"))
            	return new RemoteCheckResult(false,null, null, ERROR_OTHER, "");                
            con.disconnect();
		} catch (Exception e) {
			Log.v("PSBMOB",e.getMessage());			
			return new RemoteCheckResult(false,null, null, ERROR_NETWORK, e.getLocalizedMessage());
		}
		// An empty reply reaches checkRemoteToken and comes back as ERROR_OTHER.
		return checkRemoteToken(resp);
	}
}
