/*
 * Renders the curves of a CurveViewer into a ledger-size, colour PDF and saves it in the ECG files
 * directory, returning the file path. The page count comes from the duration to print divided by
 * the time that fits across one page. When report text is given, an extra page is started first.
 * That page holds a heading, the report text wrapped at 37 characters, a parameter table and a
 * narrower curve strip starting at time 0. The full-width curve pages then continue from where
 * that strip ended. The same CurveViewer is reused for every page, with its footer reset before
 * each drawing.
 */
package ru.caltano.psmobile.utils;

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
import ru.caltano.psmobile.BluetoothTestActivity;
import ru.caltano.psmobile.R;

public class PdfFile {
    /**
     * A durationToPrint of 0 means the whole first curve. Each parameters row is read as a name at
     * index 0 and a value at index 1.
     */
    public static String CreateDependedOnCurveViewer(Context mContext, CurveViewer curveViewer, String fileName, String baseFooter, String parameters[][], String mReportText, double durationToPrint) {
        // The fixed media size, zero margins and 300 dpi resolution set the page geometry all
        // later sizes are computed from.
        PrintAttributes newAttributes =
                new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMediaSize(PrintAttributes.MediaSize.NA_LEDGER)
                        .setResolution(new PrintAttributes.Resolution("zooey", "print", 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        PrintedPdfDocument document = new PrintedPdfDocument(mContext, newAttributes);

        boolean isReportNeeded = mReportText != null && mReportText.length() > 0;

        // A ledger page is 1224 points wide, which is 17 in or 43.18 cm; a full-width content rect
        // then gives about 28.35 points per cm.
        float pageWidthCm = document.getPageWidth() * 2.54f / 72f;
        float pointsPerCm = document.getPageContentRect().width() / pageWidthCm;
        Rect drawRect = new Rect(document.getPageContentRect());
        drawRect.inset(20, 10);
        // On the report page the curve strip starts at x = 300, leaving the left side for text,
        // and ends 20 points from the right and 10 points from the bottom.
        Rect reportPageCurveRect = new Rect(300, 10, document.getPageContentRect().right - 20, document.getPageContentRect().bottom - 10);
        if (durationToPrint == 0) {
            durationToPrint = curveViewer.getCurves().getCurve(0).getDuration();
        }

        double curvePerPageTime =
                curveViewer.getVisibleTime(drawRect.width(), pointsPerCm);
        int columnScrollToAddText = 0;
        int visibleCharCount = 37;
        // For example, 35 s with 10 s per page gives 3 + 1 = 4 pages.
        int pageCount = (int) (durationToPrint / curvePerPageTime) + 1;
        if (isReportNeeded) {
            columnScrollToAddText = 1;
            // An extra page is added only when the leftover time exceeds three quarters of a page.
            // With 10 s per page, 37 s (remainder 7) keeps 4 pages, while 38 s (remainder 8) makes
            // 5.
            if (durationToPrint % curvePerPageTime > 0.75 * curvePerPageTime)
                pageCount += 1;
        }

        // With a report, curve pages start at index 1, so their footers read from page 2 onward.
        int idx = columnScrollToAddText;
        double topTime = 0;
        if (mReportText != null && mReportText.length() > 0) {
            // The report page is started before any curve page and given the number pageCount.
            PdfDocument.Page page = document.startPage(pageCount);
            Canvas canvas = page.getCanvas();
            Paint reportPaint = new Paint();
            reportPaint.setColor(Color.BLACK); // Text Color
            reportPaint.setTextSize(14); // Text Size
            String resultString = mContext.getString(R.string.analisis_result);
            canvas.drawText(resultString, 20f, 72f, reportPaint);
            int pointerBegin = 0;
            int columnScroll = 1;
            // Each pass takes up to 37 characters and looks back over at most 9 of them for a
            // space or . , ! to cut after. A chunk under 36 characters is drawn whole. If no break
            // is found, the full chunk is drawn with a hyphen. Lines sit 17 points apart.
            while (pointerBegin < mReportText.length()) {
                String lineString;
                int pointerEnd = pointerBegin + visibleCharCount;
                if (pointerEnd < mReportText.length()){
                    lineString = mReportText.substring(pointerBegin, pointerEnd);
                }
                else {
                    lineString = mReportText.substring(pointerBegin);
                }


                // break the line at a space or punctuation near its end, otherwise hyphenate it
                for (int i = 0; i < 10; i++) {
                    if (i == 9) {
                        canvas.drawText(lineString + '-', 20f, 72f + columnScroll * 17, reportPaint);
                        columnScroll++;
                        pointerBegin = pointerEnd;
                        break;
                    }
                    char currentChar = lineString.charAt(lineString.length() - i - 1);


                    // If the break is found at i = 2 in a 37-character chunk, 35 characters are
                    // drawn (including the break character), and the next chunk begins right after
                    // it.
                    if (lineString.length() < 36 || currentChar == ' ' || currentChar == '.' || currentChar == ',' || currentChar == '!') {
                        canvas.drawText(lineString.substring(0, lineString.length() - i), 20f, 72f + columnScroll * 17, reportPaint);
                        pointerBegin += lineString.length() - i;
                        columnScroll++;
                        break;
                    }


                }


            }
            // The table heading sits one blank line below the last text line.
            canvas.drawText(mContext.getString(R.string.parameter_table), 20, 72f + ((columnScroll + 1)) * 17, reportPaint);
            // Row p lands at 144 + (p + columnScroll - 2) * 17. With columnScroll 5 the heading is
            // at 174 and row 0 at 195.
            int shift = 72 + (columnScroll - 2) * 17;
            for (int p = 0; p < parameters.length; p++) {

                String name = "";
                // From the fourth row on, names longer than two characters get a trailing colon;
                // the first three rows and short names are drawn as stored.
                if (p > 2){
                    if (parameters[p][0].length() > 2)
                        name += parameters[p][0]+':';
                    else
                        name = parameters[p][0];
                }
                else name = parameters[p][0];

                canvas.drawText(name, 20, 72f + (p) * 17 + shift, reportPaint);
                // Values go in a second column at x = 140.
                canvas.drawText(parameters[p][1], 140, 72f + (p) * 17 + shift, reportPaint);
            }

            // The report page footer uses columnScrollToAddText, which is 1 here, as its page
            // number.
            String footer = String.format(mContext.getString(R.string.str_print_footer_with_pages), baseFooter, columnScrollToAddText, pageCount);
            curveViewer.setFooter(footer);
            curveViewer.drawToCanvas(canvas, reportPageCurveRect, pointsPerCm, topTime);
            // The strip's visible time becomes the start of the first full curve page, so no part
            // of the curve is repeated.
            topTime += curveViewer.getVisibleTime(reportPageCurveRect.width(), pointsPerCm);
            document.finishPage(page);
        }
        do {
            // While topTime is still 0 (no report strip drawn), index pageCount passes the check.
            // Once the strip has advanced topTime, only indices below pageCount are drawn. topTime
            // still grows for every index, drawn or not.
            if (idx >= 0 && (idx <= pageCount && topTime == 0 || idx < pageCount && topTime != 0)) {
                PdfDocument.Page page = document.startPage(idx);
                String footer = String.format(mContext.getString(R.string.str_print_footer_with_pages), baseFooter, idx + 1, pageCount);
                curveViewer.setFooter(footer);
                Canvas curveCanvas = page.getCanvas();
                curveViewer.drawToCanvas(curveCanvas, drawRect, pointsPerCm, topTime);
                document.finishPage(page);

            }
            idx++;

            topTime += curvePerPageTime;
        } while (idx < pageCount);
        File appStorageDir = BluetoothTestActivity.getECGFilesDirectory();
        // Saved as fileName plus ".pdf", deleting any existing file of that name first.
        File pdfFile = new File(appStorageDir, fileName+".pdf");
        if (pdfFile.exists())
            pdfFile.delete();
        try {
            FileOutputStream out = new FileOutputStream(pdfFile);
            document.writeTo(out);
        }catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }
        document.close();
        return  pdfFile.getPath();
    }






    }
