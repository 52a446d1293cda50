/*
 * Renders a CurveViewer's traces into a colour, 300 dpi, ledger-size PDF named ecg.pdf in the ECG
 * files directory and returns its path. A non-empty resultText first produces a report page with
 * wrapped text, a two-column parameter table and a narrower curve strip. The following pages
 * continue the trace from where that strip ended. Every page gets a footer with its page number
 * and the total.
 */
package ru.caltano.psmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.caltano.curves.CurveViewer;

public class PdfFile {
    public String CreateDependedOnCurveViewer(Context mContext, CurveViewer curveViewer, String curveViewerTitle, String[][] resultTable, String resultText, double totalTime) {

        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.NA_LEDGER)
                .setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        PrintedPdfDocument doc = new PrintedPdfDocument(mContext, attributes);

        boolean isReportNeeded = resultText != null && resultText.length() > 0;

        // PDF page sizes are in points (1/72 inch), so a 792-point width is 27.94 cm; pxPerCm maps
        // drawing width to centimetres for the viewer's time scale.
        float pageWidthCm = doc.getPageWidth() * 2.54f / 72.0f,
                contentWidth = doc.getPageContentRect().width(),
                pxPerCm = contentWidth / pageWidthCm;

        Rect pageRectLessMargins = new Rect(doc.getPageContentRect());
        pageRectLessMargins.inset(20, 10);

        Rect reportPageCurveRect = new Rect(300, 10, doc.getPageContentRect().right - 20, doc.getPageContentRect().bottom - 10);


        if (totalTime == 0) {
            totalTime = curveViewer.getCurves().getCurve(0).getDuration();
        }

        double minWidth = curveViewer.getVisibleTime(pageRectLessMargins.width(), pxPerCm);
        // One page is added past the whole-page count: 10 s at 4 s per page gives 3 pages.
        int numPages = (int) (totalTime / minWidth) + 1;

        int startPage;
        if (isReportNeeded) {
            startPage = 1;
            // With a report page, a remainder above three quarters of a page adds one more: 11.5 s
            // at 4 s leaves 3.5 s, which exceeds 3 s, so 4 pages.
            if ((totalTime % minWidth) > 0.75 * minWidth)
                numPages += 1;
        } else
            startPage = 0;
        double curTime = 0;


        if (resultText != null && resultText.length() > 0) {
            PdfDocument.Page page = doc.startPage(numPages);
            Canvas canvas = page.getCanvas();
            Paint textPaintPt0 = new Paint();
            textPaintPt0.setColor(Color.BLACK);
            textPaintPt0.setTextSize(14);

            String heading = mContext.getString(R.string.analisis_result);


            canvas.drawText(heading, 20, 72, textPaintPt0);

            // Wraps text into 37-character chunks. Within the last 9 characters it looks back for
            // a space, period, comma or exclamation mark and cuts just after it; if none is found,
            // it prints all 37 characters with a hyphen. For example, a break 3 characters from
            // the end prints 34 characters and advances pos by 34, and a final piece under 36
            // characters prints whole.
            int pos = 0, line = 1;
            while (pos < resultText.length()) {
                int len = 37;
                String s;
                if (pos + len < resultText.length())
                    s = resultText.substring(pos, pos + len);
                else
                    s = resultText.substring(pos);
                for (int ii = 0; ii < 10; ii++) {
                    if (ii == 9) {
                        canvas.drawText(s + "-", 20, 72 + 17 * line, textPaintPt0);
                        line++;
                        pos += len;
                        break;
                    }
                    char end = s.charAt(s.length() - ii - 1);
                    if (s.length() < 36 || end == ' ' || end == '.'
                            || end == ',' || end == '!') {
                        canvas.drawText(s.substring(0, s.length() - ii), 20, 72 + 17 * (line), textPaintPt0);

                        pos += s.length() - ii;
                        line++;
                        break;
                    }
                }
            }
            heading=mContext.getString(R.string.parameter_table);
            canvas.drawText(heading, 20, 72+ 17*(line+1), textPaintPt0);
            // Table rows step 17 down from a base tied to the number of text lines; labels from
            // the fourth row on get a colon when longer than 2 characters, and values sit at x =
            // 140.
            int y_tbl = 72+(line-2)*17;
            int i =0;
            for(String[] row:resultTable){
                if (i > 2 && row[0].length() > 2)
                    canvas.drawText(row[0]+":", 20, 72 + i*17 + y_tbl, textPaintPt0);
                else
                    canvas.drawText(row[0], 20, 72 + i*17 + y_tbl, textPaintPt0);
                canvas.drawText(row[1], 140, 72 + i*17 + y_tbl, textPaintPt0);
                i++;
            }

            String footer = String.format(
                    mContext.getString(R.string.str_print_footer_with_pages),
                    curveViewerTitle, startPage, numPages);
            curveViewer.setFooter(footer);

            curveViewer.drawToCanvas(canvas, reportPageCurveRect, pxPerCm, 0);
            // The strip starts at time 0 and its visible time becomes the start of the next page.
            curTime += curveViewer.getVisibleTime(reportPageCurveRect.width(), pxPerCm);


            doc.finishPage(page);
        }

        do {
            // Without a report, pages 0 to numPages - 1 start at time 0; with one, pages begin at
            // 1. Each page shows minWidth seconds and is labelled startPage + 1.
            if (startPage >= 0 && (startPage <= numPages && curTime == 0 || startPage < numPages && curTime != 0)) {
                PdfDocument.Page page = doc.startPage(startPage);


                Canvas canvas = page.getCanvas();
                String footer = String.format(
                        mContext.getString(R.string.str_print_footer_with_pages),
                        curveViewerTitle, startPage + 1, numPages);
                curveViewer.setFooter(footer);

                curveViewer.drawToCanvas(canvas, pageRectLessMargins, pxPerCm, curTime);
                curTime += minWidth;

                doc.finishPage(page);
            }
            startPage++;
        } while (startPage < numPages);

        File path = BluetoothTestActivity.getECGFilesDirectory();

        File file = new File(path, "ecg.pdf");

        // Any existing ecg.pdf is deleted first, and the path is returned whether or not the write
        // succeeds.
        file.delete();
        try {
            try {

                try (FileOutputStream out = new FileOutputStream(file)) { doc.writeTo(out); }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            // any other failure while writing is ignored
        }
        doc.close();
        return file.getPath();
    }

}
