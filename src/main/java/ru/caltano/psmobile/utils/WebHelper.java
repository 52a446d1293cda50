/*
 * Packages ECG recordings for a remote server and sends them. encodeCurveToXML turns a CurveSet
 * and patient details into a Checkup XML document with each lead's samples embedded as Base64.
 * postData sends a byte payload with device headers and maps the reply to an AnalysisResult.
 * postData takes bytes, so the XML string must be encoded before it is passed.
 */
package ru.caltano.psmobile.utils;

import android.os.Build;
import android.util.Base64;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import ru.caltano.curves.BaseCurve;
import ru.caltano.curves.CurveSet;
import ru.caltano.psmobile.analysis.AnalysisResult;

public class WebHelper {
	
	private static final String ANALYZER_URL = "https://www.service.example:8080/ecgcloud/index.php";
	private static final String REMOTE_ECG_URL = "https://www.service.example:8080/remote/index.php"; 
	
	/**
	 * Frequency, recording time and the sample count sz are taken from curve 0 and applied to
	 * every lead; a null name is written as the text "null".
	 */
	static public String encodeCurveToXML(CurveSet set, String name, Date birthdate, int gender, int maxLen)
	{
		// One formatter serves the registration timestamp and the birth date, so every date field
		// shares this day.month year layout.
		SimpleDateFormat dateFmt = new SimpleDateFormat("dd.MM yyyy HH:mm:ss");
		String dt = dateFmt.format(new Date()); 
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version='1.0' encoding='utf-8'?>\r\n<Checkup>\r\n<Patient>\r\n<CardName>ECG</CardName>");
		// htmlEncode escapes characters such as < and & so the name cannot break the XML markup.
		sb.append(String.format("<Name>%s</Name>\r\n" ,name == null ? null : TextUtils.htmlEncode(name)));
		sb.append(String.format("<RegDate>%s</RegDate>\r\n", dt));
		sb.append(String.format("<BirthDate>%s</BirthDate>\r\n", dateFmt.format(birthdate)));
		sb.append(String.format("<Gender>%s</Gender>\r\n", gender == 1 ? "TRUE" : "FALSE"));
		sb.append("<Weight>0</Weight>\r\n");
		sb.append("<Height>0</Height></Patient>\r\n");
		sb.append("<Params>\r\n");
		sb.append(String.format("<Date>%s</Date>\r\n", dt));
		sb.append("</Params>\r\n");
		sb.append("<Records>\r\n");
		sb.append("<Count>1</Count>\r\n");
		sb.append("<Record_0>\r\n");
		sb.append(String.format("<Date>%s</Date>\r\n", dt));
		sb.append("<LeadSystem>Standard</LeadSystem>\r\n");
		sb.append(String.format("<Frequency>%d</Frequency>\r\n",(int) set.getCurve(0).getFrequency()));
		sb.append(String.format("<RecTime>%f</RecTime>\r\n", set.getCurve(0).getDuration()));
		sb.append("<Curves>\r\n");
		sb.append(String.format("<Count>%d</Count>\r\n", set.getCount()));
    	int sz = set.getCurve(0).getLength();
    	// maxLen caps the samples per lead only when positive; e.g. a 5000-sample curve with
    	// maxLen 2500 sends 2500 samples, while maxLen 0 sends all 5000.
    	if ( (maxLen  <  sz ) && ( maxLen > 0) )
    		sz = maxLen;
		// This buffer is reused for every lead and overwritten by each read.
		final float[] samples = new float[sz];
		for (int i = 0; i < set.getCount(); ++i)
		{
			BaseCurve c = set.getCurve(i);
			sb.append(String.format("<Curve_%d>\r\n",i));
			sb.append("<LeadType>ECG</LeadType>\r\n");
			sb.append(String.format("<LeadName>%s</LeadName>\r\n", c.getName()));
			sb.append("<Curve>\r\n");
			c.read(samples, 0, sz);
			// samples are sent as little-endian float32, base64-encoded
	        ByteBuffer bytes = ByteBuffer.allocate(sz*4);
	        bytes.order(ByteOrder.LITTLE_ENDIAN);
	        bytes.asFloatBuffer().put(samples);
			// Flag 0 is Base64.DEFAULT, which wraps the output into lines of 76 characters.
			sb.append( Base64.encodeToString(bytes.array(), 0));
			sb.append("</Curve>\r\n");
			sb.append(String.format("</Curve_%d>\r\n",i));
		}
		sb.append("</Curves>\r\n");
		sb.append("<QRSTicks></QRSTicks>\r\n");
		sb.append("</Record_0>\r\n");
		sb.append("</Records>\r\n");
		sb.append("<Protocols><Count>0</Count></Protocols>\r\n");
		sb.append("</Checkup>\r\n");
		return sb.toString();
	}

	/**
	 * Blocking call that must run off the main thread; xmlData is sent unchanged as the POST body
	 * along with the securitykey header.
	 */
	public static AnalysisResult postData(String securityKey, byte[] xmlData) throws UnsupportedEncodingException{
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(REMOTE_ECG_URL);

		post.addHeader("securitykey", securityKey);
		post.addHeader("device", Build.BRAND + " " + Build.MODEL);
		post.addHeader("osVer", Build.VERSION.RELEASE);
		Time now = new Time();
		now.setToNow();
		post.addHeader("system_time", now.format3339(false));
		
		ByteArrayEntity arrayEntity = new ByteArrayEntity(xmlData);
		post.setEntity(arrayEntity);

		HttpResponse response;
		String responseString = null;
		try 
		{
			response = client.execute(post);
			HttpEntity entity = response.getEntity();
			// The whole reply body is read and decoded as UTF-8.
			responseString = EntityUtils.toString(entity, "UTF-8");

		} catch (ClientProtocolException e) { 
			e.printStackTrace(); 
			client.getConnectionManager().shutdown();
			return new AnalysisResult(AnalysisResult.RESULT_NETWORK_ERROR, "");
		} catch (IOException e) {
			client.getConnectionManager().shutdown();
			return new AnalysisResult(AnalysisResult.RESULT_NETWORK_ERROR, "");
		}
		// The connection manager is shut down on every exit path, including both error branches
		// above.
		client.getConnectionManager().shutdown();
		// The exact reply "disable" maps to RESULT_DISABLED; any other text, including an empty
		// body, is returned as the result text with RESULT_OK.
		if (responseString.equals("disable"))
			return new AnalysisResult(AnalysisResult.RESULT_DISABLED, "");
		else
			return new AnalysisResult(AnalysisResult.RESULT_OK, responseString);
	}	
}
