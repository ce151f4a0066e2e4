package epson.print.service;

// Progress and printer notices the print service sends to the screens bound to it.
interface IEpsonServiceCallback {
    void onNotifyPage(int percent);
    void onNotifyEndJob(int status);
    void onNotifyContinueable(int code);
    void onNotifyError(int printerStatus, int errorCode, boolean isContinueable);
    void onFindPrinterResult(String name, String ip, String id, String serialNo);
    void onGetStatusState();
    void onGetInkState();
}
