/*
 * Replaces the native side of PdfDocument under Robolectric: starting a page gives a white ARGB
 * bitmap wrapped in a raster canvas, finishing moves that bitmap onto the document's page list,
 * and writing emits a minimal PDF with one deflated RGB image per page.
 */
package ru.caltano.psmobile.standins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native PDF backend of android.graphics.pdf.PdfDocument, which Robolectric
 * lacks. Each page is drawn into a bitmap of the page's size through a raster canvas; writeTo
 * puts every page into a plain PDF 1.4 file as one image.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    private static final List<Bitmap> drawing = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // Pages end up as bitmaps, so whatever the app draws reaches the file as pixels, not as
        // the vector content the platform's PDF backend writes.
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        synchronized (drawing) {
            drawing.add(page);
        }
        try {
            Method initRaster = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
            initRaster.setAccessible(true);
            return (long) initRaster.invoke(null, page.getNativeInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        synchronized (drawing) {
            pages.add(drawing.remove(drawing.size() - 1));
        }
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        write(pdf, "%PDF-1.4\n");
        offsets.add(pdf.size());
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++)
            kids.append(3 + 3 * i).append(" 0 R ");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + n + " >> endobj\n");
        for (int i = 0; i < n; i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth(), h = page.getHeight(), obj = 3 + 3 * i;
            offsets.add(pdf.size());
            write(pdf, obj + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im "
                    + (obj + 2) + " 0 R >> >> /Contents " + (obj + 1) + " 0 R >> endobj\n");
            String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q";
            offsets.add(pdf.size());
            write(pdf, (obj + 1) + " 0 obj << /Length " + content.length() + " >> stream\n" + content + "\nendstream endobj\n");
            byte[] image = rgb(page);
            offsets.add(pdf.size());
            write(pdf, (obj + 2) + " 0 obj << /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + image.length + " >> stream\n");
            pdf.write(image);
            write(pdf, "\nendstream endobj\n");
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
            table.append(String.format("%010d 00000 n \n", offset));
        write(pdf, table + "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.write(pdf.toByteArray());
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    /** The page's pixels over white, deflated. */
    private static byte[] rgb(Bitmap page) throws IOException {
        int w = page.getWidth(), h = page.getHeight();
        int[] pixels = new int[w * h];
        page.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            for (int p : pixels) {
                int a = p >>> 24;
                out.write(255 - (255 - ((p >> 16) & 0xFF)) * a / 255);
                out.write(255 - (255 - ((p >> 8) & 0xFF)) * a / 255);
                out.write(255 - (255 - (p & 0xFF)) * a / 255);
            }
        }
        return bytes.toByteArray();
    }
}
