/*
 * Prints the curves of a CurveViewer through the Android print framework. onLayout creates a
 * PrintedPdfDocument for the chosen attributes and derives the draw area, the scale in points per
 * cm and the page count. onWrite reads those fields, so it depends on a prior layout. It draws
 * each requested page from a time offset, then writes the result both to the print destination and
 * to a copy named pdf.pdf in the ECG files directory. The document is closed after every write
 * attempt, and a later write rebuilds it from the stored attributes.
 */
package ru.caltano.psmobile.utils;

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
import ru.caltano.psmobile.BluetoothTestActivity;
import ru.caltano.psmobile.R;

public class ECGPrintAdapter extends PrintDocumentAdapter {
    Context mContext;
    CurveViewer curveViewer;
    PrintedPdfDocument mPdfDocument;
    String baseFooter;
    int pageCount;
    Rect drawRect;
    float pointsPerCm;
    PrintAttributes attributes;

    public ECGPrintAdapter(Context context, CurveViewer curveViewer, String baseFooter) {
        mContext = context;
        this.curveViewer = curveViewer;
        this.baseFooter = baseFooter;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        attributes = newAttributes;
        mPdfDocument = new PrintedPdfDocument(mContext, newAttributes);
        // PDF page sizes are in points of 1/72 inch, so a 612-point page width is 8.5 in, which is
        // 21.59 cm.
        float pageWidthCm = mPdfDocument.getPageWidth() * 2.54f / 72f;
        // If the content rect spans the whole 612-point page, this gives 612 / 21.59 ≈ 28.35
        // points per cm.
        pointsPerCm = mPdfDocument.getPageContentRect().width() / pageWidthCm;
        drawRect = new Rect(mPdfDocument.getPageContentRect());
        // Leaves 20 points on the left and right and 10 points on the top and bottom inside the
        // content rect.
        drawRect.inset(20, 10);
        // Only curve 0's duration is used; with 25 s and 10 s visible per page this gives 2 + 1 =
        // 3 pages, and an exact 20 s also gives 3.
        pageCount = (int) (curveViewer.getCurves().getCurve(0).getDuration() / curveViewer.getVisibleTime(drawRect.width(), pointsPerCm)) + 1;
        PrintDocumentInfo info = new PrintDocumentInfo.Builder("Document Title").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build();
        // Passing true tells the framework the content changed, so it asks for a new write.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            mPdfDocument.close();
            mPdfDocument = null;
            return;
        }

        // A later write without a new layout gets a fresh document with the last layout's attributes.
        if (mPdfDocument == null && attributes != null)
            mPdfDocument = new PrintedPdfDocument(mContext, attributes);
        if (mPdfDocument != null) {
            double topTime = 0;
            int idx = 0;
            // Every index up to pageCount is walked so that topTime advances one page of visible
            // time per index; only indices inside a requested range are actually drawn. Page idx
            // therefore always starts at idx times the per-page time.
            do {
                for (PageRange range : pages) {
                    if (idx >= range.getStart() && idx <= range.getEnd()) {
                        PdfDocument.Page page = mPdfDocument.startPage(idx);
                        // The footer shows a 1-based page number out of the total from onLayout.
                        String footer = String.format(mContext.getString(R.string.str_print_footer_with_pages), baseFooter, (idx + 1), pageCount);
                        curveViewer.setFooter(footer);
                        Canvas curveCanvas = page.getCanvas();
                        curveViewer.drawToCanvas(curveCanvas, drawRect, pointsPerCm, topTime);
                        mPdfDocument.finishPage(page);
                    }
                }
                idx++;
                topTime += curveViewer.getVisibleTime(drawRect.width(), pointsPerCm);
            } while (idx < pageCount);

            try {
                File appStorageDir = BluetoothTestActivity.getECGFilesDirectory();
                // The copy reuses the fixed name pdf.pdf, so each successful write replaces the
                // previous copy.
                File pdfFile = new File(appStorageDir, "pdf.pdf");
                mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                try (FileOutputStream copy = new FileOutputStream(pdfFile)) { mPdfDocument.writeTo(copy); }
            } catch (IOException e) {
                // On an I/O failure the framework is told the write failed, and onWriteFinished is
                // skipped; the finally block still closes the document.
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                // The document serves only one write; the next onWrite draws a new one.
                mPdfDocument.close();
                mPdfDocument = null;
            }
        }
        // Also reached when no layout has ever set attributes, in which case nothing was drawn or
        // written.
        callback.onWriteFinished(pages);

    }

    /**
     * Nothing is done when the print job ends.
     */
    @Override
    public void onFinish() {
    }
}
