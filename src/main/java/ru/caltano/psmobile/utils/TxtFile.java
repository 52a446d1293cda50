/*
 * Writes an ECG report as a plain-text file named fname plus ".txt" in the ECG files directory and
 * returns its path. The path is returned even if writing failed, because an IOException is only
 * printed.
 */
package ru.caltano.psmobile.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.caltano.psmobile.BluetoothTestActivity;
import ru.caltano.psmobile.R;

public class TxtFile {
	public static String CreateTxtResultFile(Context mContext, String fname, String[][] table, String analysisResult)
	{
		final File directory = BluetoothTestActivity.getECGFilesDirectory();
		final File file = new File(directory, fname+".txt");
		try {
			FileWriter ecgSourceFileWriter = new FileWriter(file);
			// The analysis block and its trailing blank line appear only when result text is
			// given.
			if (analysisResult.length() > 0)
			{
				ecgSourceFileWriter.append(mContext.getString(R.string.analisis_result));
				ecgSourceFileWriter.append('\n');				
				ecgSourceFileWriter.append(analysisResult);
				ecgSourceFileWriter.append('\n');				
				ecgSourceFileWriter.append('\n');				
			}
			ecgSourceFileWriter.append(mContext.getString(R.string.parameter_table));
			ecgSourceFileWriter.append('\n');
			int i =0;
			for (String[] s: table)
			{
				ecgSourceFileWriter.append(s[0]);
				// Rows from index 3 on whose label is longer than one character get ": ", others a
				// space; e.g. row 3 {"HR","72"} prints "HR: 72".
				ecgSourceFileWriter.append(i>2 && s[0].length()>1 ? ": " : " ");
				ecgSourceFileWriter.append(s[1]);
				ecgSourceFileWriter.append('\n');
				++i;
			}
			ecgSourceFileWriter.close();
		} catch (IOException e) { e.printStackTrace(); }

		return file.getPath();		
	}

}
