/*
 * Renders an Android View onto a single PDF page and either writes it to a file path or hands it
 * to the system print service. Both paths draw the view into an ARGB_8888 bitmap at its current
 * size, then scale and center that bitmap on the page canvas. saveToPDF builds its own color
 * attributes and writes the file at once. printPDF passes an adapter to the framework: onLayout
 * creates a PrintedPdfDocument from the framework's attributes and reports one page, and onWrite
 * then fills, streams and closes it. The view must already be laid out, since a zero width or
 * height makes bitmap creation throw.
 */
package sollerix.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewPrintAdapter extends PrintDocumentAdapter {
	
    /**
     * Created in onLayout, then drawn, written and set back to null in onWrite.
     */
    private PrintedPdfDocument document;
    /**
     * Attributes from the latest layout, kept so onWrite can rebuild the document after a previous
     * write has closed it.
     */
    private PrintAttributes attributes;
    private final Context context;
    private final View view;
    private final String fileName;

    /**
     * save view to PDF file
     * @param ctx context
     * @param view view
     * @param fn file name
     */
    public static void saveToPDF(Context ctx, View view, String fn) {
        Context context = ctx;
        PrintAttributes attributes = new PrintAttributes.Builder().setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        @SuppressWarnings("deprecation")
		PrintedPdfDocument document = new PrintedPdfDocument(context, attributes);
        // The page canvas takes its size from this fixed 300 by 300 point page info.
        PdfDocument.PageInfo p = new PdfDocument.PageInfo.Builder(300, 300, 1).create();
        PdfDocument.Page page = document.startPage(p);

        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas1 = new Canvas(b);
        view.draw(canvas1);

        Canvas c = page.getCanvas();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF000000);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        final float width = c.getWidth();
        final float height = c.getHeight();
        // Fills the whole page black first, so any area the scaled bitmap leaves uncovered stays
        // black.
        c.drawRect(0, 0, c.getWidth(), c.getHeight(), paint);

        Rect src = new Rect(0, 0, view.getWidth(), view.getHeight());
        // The fit scale is halved because the offsets below add it on both sides of the center.
        // For a 600x300 view on a 300x300 page, the fit scale is min(0.5, 1) = 0.5, so minZoom is
        // 0.25. That gives m0 = 0, m2 = 300, m1 = 75 and m3 = 225: a 300x150 image centered
        // vertically.
        final float minZoom = Math.min(width / src.width(), height / src.height()) / 2.0f;
        final float m0 = -src.width() * minZoom + width / 2;
        final float m1 = -src.height() * minZoom + height / 2;
        final float m2 = src.width() * minZoom + width / 2;
        final float m3 = src.height() * minZoom + height / 2;
        c.drawBitmap(b, src, new RectF(m0, m1, m2, m3), null);
        document.finishPage(page);
        FileOutputStream fos = null;
        try {
            File f = new File(fn);
            fos = new FileOutputStream(f);
            document.writeTo(fos);
            document.close();
            fos.close();
        } catch (IOException ioe) {
            // Wraps the failure unchecked. The close calls above are skipped when writing fails.
            throw new RuntimeException("Error generating file", ioe);
        }
    }

    /**
     * print pdf
     * @param context context
     * @param view view
     * @param fileName file name
     */
    public static void printPDF(Context context, View view, String fileName) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // Null attributes let the framework choose defaults. It then calls onLayout before onWrite
        // on this adapter.
        printManager.print("print_any_view_job_name", new ViewPrintAdapter(context, view, fileName), null);
    }

    /**
     * class constructor
     * @param context context
     * @param view view
     * @param fileName file name
     */
    private ViewPrintAdapter(Context context, View view, String fileName) {
        this.context = context;
        this.view = view;
        this.fileName = fileName;
    }

	@Override
	public void onLayout(
        PrintAttributes oldAttributes,
        PrintAttributes newAttributes,
        CancellationSignal cancellationSignal,
        LayoutResultCallback callback,
        Bundle bundle) {
		
    	// The document is replaced before the cancellation check, so even a cancelled layout
    	// discards the previous one.
    	document = new PrintedPdfDocument(context, newAttributes);
    	attributes = newAttributes;
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // single page document
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(fileName)
        		.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
        		.setPageCount(1)
        		.build();
                
        // Passing true marks the layout as changed, so the framework asks for a fresh write.
        callback.onLayoutFinished(info, true);

	}
  
    @Override
    public void onWrite(
        PageRange[] pageRanges,
        ParcelFileDescriptor destination,
        CancellationSignal cancellationSignal,
        WriteResultCallback callback) {
        // Start the page
        if (document == null) {
            document = new PrintedPdfDocument(context, attributes);
        }
        // Page 0 is always written, whatever pageRanges asks for.
        android.graphics.pdf.PdfDocument.Page page = document.startPage(0);

        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(b);
        view.draw(canvas1);
        
        Rect src = new Rect(0, 0, view.getWidth(), view.getHeight());
        

        Canvas c = page.getCanvas();
        final float width = c.getWidth();
        final float height = c.getHeight();
        // Here minZoom is the full fit scale and the offsets are halved, giving the same fit as
        // saveToPDF. A 200x400 view on a 612x792 canvas uses min(3.06, 1.98) = 1.98, drawing
        // 396x792 from x = 108 to 504.
        final float minZoom = Math.min(width/src.width(), height/src.height());
        final float m0 = -minZoom * src.width() / 2 + width / 2;
        final float m1 = -minZoom * src.height() / 2 + height / 2;
        final float m2 = minZoom * src.width() / 2 + width / 2;
        final float m3 =  minZoom * src.height() / 2 + height / 2;
        c.drawBitmap(b, src, new RectF(m0, m1, m2, m3), null);
        
        document.finishPage(page);

        try {
            document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
            return;
        } finally {
            // Closes the document on both success and failure, so a later write builds a new one
            // from the attributes of the last layout.
            document.close();
            document = null;
        }

        // Signal the print framework the document is complete
        callback.onWriteFinished(new PageRange[]{new PageRange(0, 0)});
    }
  
}
