/*
 * Passes an existing file to the Android print framework as-is, without rendering it. onLayout
 * describes the job using the file's name, the document content type and an unknown page count.
 * onWrite copies the file's bytes into the destination descriptor in 16 KB chunks and checks for
 * cancellation between chunks. It then reports the job as cancelled, finished for all pages, or
 * failed.
 */
package com.garvevex.tcmclinic.attachment;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AttachmentPrintAdapter extends PrintDocumentAdapter {

    private final String tag = AttachmentPrintAdapter.class.getSimpleName();

    /**
     * Read from the start on every onWrite call; the adapter never parses its contents.
     */
    private final File file;

    AttachmentPrintAdapter(File file) {
        this.file = file;
    }

    @Override
    public void onLayout(PrintAttributes oldAttr, PrintAttributes newAttr,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback layoutResultCallback,
                         Bundle metadata) {
        // A cancellation that arrives before layout ends the job here, and no document info is
        // reported.
        if (cancellationSignal.isCanceled()) {
            layoutResultCallback.onLayoutCancelled();
            return;
        }

        PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(file.getName());
        // The page count is reported as unknown because the file's bytes are never inspected.
        PrintDocumentInfo pdi = builder
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();

        // Content layout reflow is complete
        layoutResultCallback.onLayoutFinished(pdi, !oldAttr.equals(newAttr));
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback writeResultCallback) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(file);
            out = new FileOutputStream(destination.getFileDescriptor());

            byte[] buf = new byte[16384];
            int bytesRead;

            // The loop ends at end of stream (read returns -1) or as soon as cancellation is seen.
            // A cancellation mid-copy leaves a partial output, which the next step reports as
            // cancelled.
            while ((bytesRead = in.read(buf)) >= 0 && !cancellationSignal.isCanceled()) {
                out.write(buf, 0, bytesRead);
            }

            if (cancellationSignal.isCanceled()) {
                writeResultCallback.onWriteCancelled();
            } else {
                // ALL_PAGES is reported whatever pageRanges were requested, since the whole file
                // is always copied.
                writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (Exception e) {
            // The exception message may be null; the full exception goes to the log.
            writeResultCallback.onWriteFailed(e.getMessage());
            Log.e(tag, "Exception printing PDF", e);
        } finally {
            // Close errors are only logged, because the write result has already been reported by
            // this point.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                Log.e(tag, "Exception cleaning up from printing PDF", e);
            }
        }
    }
}
