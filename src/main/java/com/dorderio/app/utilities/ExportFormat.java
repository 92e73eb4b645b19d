/*
 * Describes each export type. Each type has a server endpoint path, a flag for exporting all
 * pages, a push flag, a file name prefix and a string resource for the operation label; the
 * extension comes from HelpersKt.lowerCaseName of the constant. getUrl appends the URL endpoint to
 * a base URL. fileName builds the output name from the prefix and extension, with an optional .zip
 * suffix.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.HelpersKt;
import com.dorderio.flyers.R;

import kotlin.text.StringsKt;
import resources.ResourcesKt;

public enum ExportFormat {
    /**
     * A sixth argument selects the defaults constructor. 14 sets bits 2, 4 and 8: all pages off,
     * push on, empty prefix. 30 also sets bit 16 for the export_as_s label. 28 leaves
     * isExportedWithAllPages true for DOC.
     */
    PDF("splitpdfs", false, false, null, R.string.split_pdf, 14),
    JPG("pdftoimage", false, false, null, 0, 30),
    PNG("pdftoimage", false, false, null, 0, 30),
    DOC("pdftoword", true, false, null, 0, 28),
    SMALL_PDF("makepdfsmaller", true, false, "mini-", R.string.shrink_pdf_file_size);

    private final String endpoint;
    private final boolean isExportedWithAllPages;
    private final boolean pushResult;
    private final String namePrefix;
    private final int operationTextId;
    private final String extension;

    ExportFormat(String endpoint, boolean isExportedWithAllPages, boolean pushResult, String namePrefix,
            int operationTextId) {
        this.endpoint = endpoint;
        this.isExportedWithAllPages = isExportedWithAllPages;
        this.pushResult = pushResult;
        this.namePrefix = namePrefix;
        this.operationTextId = operationTextId;
        // The extension is the text after the first underscore of lowerCaseName's result, or all
        // of it when there is no underscore.
        String name = HelpersKt.lowerCaseName(this);
        extension = StringsKt.substringAfter(name, '_', name);
    }

    // Bit 2 of defaults makes the file name non-zipped
    public static String fileNameWithDefaults(ExportFormat format, String name, boolean zip, int defaults) {
        return format.fileName(name, (defaults & 2) != 0 ? false : zip);
    }

    public final String getEndpoint() {
        return endpoint;
    }

    public final String getUrlEndpoint() {
        // JPG and PNG share the endpoint pdftoimage but get their own URL endpoints; every other
        // type uses its endpoint unchanged.
        switch (this) {
            case JPG:
                return "pdftojpg";
            case PNG:
                return "pdftopng";
            default:
                return endpoint;
        }
    }

    public final String getExtension() {
        return extension;
    }

    public final String getOperationText() {
        // The extension, passed through formatForDisplay, is the format argument of the label's
        // string resource.
        return ResourcesKt.getFormattedString(operationTextId, HelpersKt.formatForDisplay(extension));
    }

    public final boolean getPushResult() {
        return pushResult;
    }

    public final String getUrl(String url) {
        return url + getUrlEndpoint();
    }

    public final boolean isExportedWithAllPages() {
        return isExportedWithAllPages;
    }

    public final String fileName(String name, boolean zip) {
        String fileName;
        // The comparison ignores case, so a name that already ends in a dot plus the extension
        // gets only the prefix and no second extension. The prefix is empty for every type except
        // SMALL_PDF.
        if (StringsKt.endsWith(name, "." + extension, true)) {
            fileName = namePrefix + name;
        } else {
            fileName = namePrefix + name + '.' + extension;
        }
        return fileName + (zip ? ".zip" : "");
    }

    // Bits of defaults select the default value of each argument
    ExportFormat(String endpoint, boolean isExportedWithAllPages, boolean pushResult, String namePrefix,
            int operationTextId, int defaults) {
        this(endpoint, (defaults & 2) != 0 ? false : isExportedWithAllPages, (defaults & 4) != 0 ? true : pushResult,
                (defaults & 8) != 0 ? "" : namePrefix,
                (defaults & 0x10) != 0 ? R.string.export_as_s : operationTextId);
    }
}
