/*
 * Draws the curves of a CurveViewer into a paged PDF for the Android print framework. onLayout
 * creates a PrintedPdfDocument for the chosen page attributes and works out the drawing rectangle,
 * a points-per-centimetre scale and the page count from the first curve's duration. onWrite reuses
 * those fields to draw each requested page as the next time slice, then writes the PDF to the
 * print destination and to a file in the ECG files directory. onWrite closes and clears the
 * document, so every write needs a layout before it.
 */
package ru.caltano.psmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.caltano.curves.CurveViewer;

public class ECGPrintAdapter  extends PrintDocumentAdapter {

    Context mContext;
    CurveViewer curveViewer;
    PrintedPdfDocument mPdfDocument;
    Rect drawRect;
    float pointsPerCm;
    String baseFooter;
    int pageCount;

    public ECGPrintAdapter(Context context, CurveViewer curveViewer, String baseFooter) {
        mContext = context;
        this.curveViewer = curveViewer;
        this.baseFooter = baseFooter;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {
        // Respond to cancellation request
        if (cancellationSignal.isCanceled() ) {
            callback.onLayoutCancelled();
            return;
        }

        // Create a new PdfDocument with the requested page attributes
        mPdfDocument = new PrintedPdfDocument(mContext, newAttributes);

        float width = mPdfDocument.getPageWidth();
        // PDF page sizes are in points of 1/72 inch, so this gives the full page width in
        // centimetres.
        float widthCm = width * 2.54f / 72f;
        // Divides the content width by the full page width in cm; when the content rect spans the
        // whole page the scale is 72 / 2.54, about 28.35 points per cm.
        pointsPerCm = mPdfDocument.getPageContentRect().width()/widthCm;
        drawRect = new Rect(mPdfDocument.getPageContentRect());
        // Shrinks the content rectangle by 20 points on the left and right and 10 on the top and
        // bottom, so it ends up 40 narrower and 20 shorter.
        drawRect.inset(20, 10);

        // Pages needed for the first curve: whole pages of visible time plus one. For a duration
        // of 25 and 10 visible per page, 2 + 1 = 3; an exact multiple such as 20 also gives 3.
        pageCount = (int) (curveViewer.getCurves().getCurve(0).getDuration()/curveViewer.getVisibleTime(drawRect.width(), pointsPerCm)) + 1;

        // Return print information to print framework
        PrintDocumentInfo info = new PrintDocumentInfo
                .Builder("Document Title")
                // content is always PDF
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build();
        // Content layout reflow complete
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pageRanges,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {


        // Respond to cancellation request
        if (cancellationSignal.isCanceled() ) {
            callback.onWriteCancelled();
            mPdfDocument.close();
            mPdfDocument = null;
            return;
        }

        // Iterate over each page of the document,
        // check if it's in the output range.

        int curPage = 0;
        double curveStart_s = 0.;

        // Every page index from 0 to pageCount - 1 is visited, even those outside the requested
        // ranges, so curveStart_s reaches each page at the same offset as in the full document.
        do
        {
            for (PageRange pageRange : pageRanges)
            {
                if (curPage >= pageRange.getStart() && curPage <= pageRange.getEnd()) {

                    // Start page in the output document.
                    PdfDocument.Page page = mPdfDocument.startPage(curPage);

                    // The footer shows a 1-based page number out of pageCount, after baseFooter.
                    curveViewer.setFooter(String.format(mContext.getString(R.string.str_print_footer_with_pages), baseFooter, curPage+1, pageCount));
                    // Draw page content for printing
                    Canvas canvas = page.getCanvas();
                    curveViewer.drawToCanvas(canvas, drawRect, pointsPerCm, curveStart_s);

                    // Finish the page
                    mPdfDocument.finishPage(page);
                }
            }
            curPage++;
            // Each page starts where the previous page's visible time ended.
            curveStart_s += curveViewer.getVisibleTime(drawRect.width(), pointsPerCm);

        } while (curPage < pageCount);

        try {
            File dir = BluetoothTestActivity.getECGFilesDirectory();
            File file = new File(dir, "pdf.pdf");
            mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            // The same PDF is also saved as pdf.pdf in the ECG files directory; an IOException
            // from either write reports failure.
            try (FileOutputStream copy = new FileOutputStream(file)) { mPdfDocument.writeTo(copy); }
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            // Close the document
            mPdfDocument.close();
            // The finally block runs on the failure return too, so the document is always closed
            // and cleared after a write.
            mPdfDocument = null;
        }

        // Reports the ranges that were requested as written.
        callback.onWriteFinished(pageRanges);
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }
}
