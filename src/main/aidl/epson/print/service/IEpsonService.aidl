package epson.print.service;

import com.epson.cameracopy.printlayout.ImageAndLayout;
import epson.print.service.IEpsonServiceCallback;

// The print service's calls (EpsonService's binder): printer search, media queries, printing,
// and the remote print server calls.
interface IEpsonService {
    void registerCallback(IEpsonServiceCallback cb);
    void unregisterCallback(IEpsonServiceCallback cb);
    int searchPrinters(String id, String ip, int probeMethod);
    int cancelSearchPrinter();
    int setCurPrinter(int index);
    int printWithImagesAndLayouts(in List<ImageAndLayout> imageAndLayoutList);
    int cancelPrint();
    int getLang();
    int getSupportedMedia(boolean isRemotePrinter, int sourceType, String mailAddress, String accessKey);
    int[] getPaperSize();
    int[] getPaperType(int paperSizeId);
    int[] getLayout(int paperSizeId, int paperTypeId);
    int[] getQuality(int paperSizeId, int paperTypeId);
    int[] getPaperSource(int paperSizeId, int paperTypeId, int layout);
    int[] getColor(boolean isRemotePrinter, int sourceType, int paperSizeId, int paperTypeId);
    int getDuplex(int paperSizeId, int paperTypeId);
    boolean isPrinting();
    boolean isSearchingPrinter();
    int confirmCancel(boolean isCancel);
    int confirmContinueable(boolean isCancel);
    int updatePrinterSettings(String KindString);
    int EpsonConnectUpdatePrinterSettings(int sourceType);
    int EpsonConnectCreateJob(int sourceType, String filename, int paperSize, int paperType, int layout,
            int qualityValue, int paperSource, int colorValue, int brightnessValue, int contrastValue,
            int saturationValue, int feedDirection, int duplexValue, int previewWidth, int previewHeight);
    int EpsonConnectChangePrintSetting();
    int EpsonConnectUploadFile(String name, int index);
    int EpsonConnectStartPrint(int startPage, int endPage);
    int EpsonConnectEndJob();
    int EpsonConnectCheckSupportedFileType(String extension);
    int EpsonConnectGetRenderingStatus(inout int[] status);
    int EpsonConnectGetPreview(int index, String filename);
    int EpsonConnectGetSupportedMedia(int sourceType, String mailAddress, String accessKey);
    int ensureLogin(boolean afterLogout);
    int EpsonConnectGetRemotePrintMaxFileSize();
    void EpsonConnectCancel();
}
