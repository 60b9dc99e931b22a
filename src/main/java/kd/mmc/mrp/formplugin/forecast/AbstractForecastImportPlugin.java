/*
 * Drives an upload-and-import dialog: the user attaches a file and presses OK, and ticks of a
 * progress bar first start and then poll a background import. The first tick reads the first
 * attachment from the temporary file cache and passes its stream to dealData on a new thread. That
 * thread and later ticks share state only through the page cache, where the worker leaves
 * progress, a tip, row counts, an all-error flag, validation errors, an exception text or a
 * completion flag. Each later tick reads these and does one of four things: shows the exception,
 * writes the validation errors to a downloadable workbook, returns the completion value to the
 * parent and closes, or updates the loading percentage.
 */
package kd.mmc.mrp.formplugin.forecast;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Subclasses override dealData and report back through setProgress, setTip, setRowCache,
 * setAllError and setCompleted, because the base worker code reaches the dialog only through the
 * page cache.
 */
public class AbstractForecastImportPlugin extends AbstractFormPlugin implements UploadListener, ProgresssListener {
   private static final Log logger = LogFactory.getLog(AbstractForecastImportPlugin.class);
   private static final String ATTACHMENTPANEL = "attachmentpanelap";
   private static final String PROGRESSBARAP = "progressbarap";
   private static final String BTN_OK = "btn_ok";
   private static final String BTN_VIEW = "btn_view";
   /**
    * The methods below use these same key strings as literals, so renaming a key means changing
    * both places.
    */
   private static final String CACHEKEY_URL = "errorFileUrl";
   private static final String CACHEKEY_TIP = "tip";
   private static final String CACHEKEY_PROGRESS = "progress";
   private static final String CACHEKEY_COMPLETE = "complete";
   private static final String CACHEKEY_EXCEPTION = "exception";
   private static final String CACHEKEY_VALIDATE_ERROR = "validate_error";
   private static final String CACHEKEY_ALL_ROW = "cache_all_row";
   private static final String CACHEKEY_SUCCESS_ROW = "cache_success_row";
   private static final String CACHEKEY_IS_ERROR = "cache_is_error";
   /**
    * POI measures column width in 1/256 of a character, so this gives the single error column
    * about 71 characters.
    */
   private static final int MAX_COLWIDTH = 18215;
   protected static final int DEFAULT_BATCHSIZE = 100;

   /**
    * Without the progress listener onProgress never runs, so the import is never started.
    */
   public void registerListener(EventObject e) {
      super.registerListener(e);
      this.addClickListeners(new String[]{"btn_ok", "btn_view"});
      AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("attachmentpanelap");
      attachmentPanel.addUploadListener(this);
      ProgressBar progressBar = (ProgressBar)this.getControl("progressbarap");
      progressBar.addProgressListener(this);
   }

   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      // The view-details button stays hidden until exportErrorInfo has stored an error file URL.
      this.getView().setVisible(Boolean.FALSE, new String[]{"btn_view"});
   }

   public void beforeClick(BeforeClickEvent evt) {
      super.beforeClick(evt);
      Control control = (Control)evt.getSource();
      if(StringUtils.equals("btn_ok", control.getKey())) {
         List<Map<String, Object>> attachmentDataList = this.getAttachmentData();
         // Cancelling here keeps click from starting the bar with no upload, which getInputStream
         // relies on because it reads element 0.
         if(attachmentDataList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先上传文件", "AbstractForecastImportPlugin_0", "mmc-mrp-formplugin", new Object[0]));
            evt.setCancel(true);
         }
      }

   }

   public void click(EventObject evt) {
      super.click(evt);
      Control control = (Control)evt.getSource();
      String key = control.getKey();
      if("btn_ok".equals(key)) {
         this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在解析...", "AbstractForecastImportPlugin_1", "mmc-mrp-formplugin", new Object[0])));
         ProgressBar progressBar = (ProgressBar)this.getControl("progressbarap");
         // Starting the bar only produces ticks; the import itself begins on the first tick, while
         // the cached progress is still 0.
         progressBar.start();
      } else if("btn_view".equals(key)) {
         // exportErrorInfo stored this URL, and the button is hidden again after one download.
         String tempUrl = this.getPageCache().get("errorFileUrl");
         IFormView view = this.getView();
         view.download(tempUrl);
         view.setVisible(Boolean.FALSE, new String[]{"btn_view"});
      }

   }

   public void onProgress(ProgressEvent progressEvent) {
      int progress = this.getProgress();
      String completed;
      if(progress == 0) {
         // first tick: run the import in a background thread
         this.setProgress(1);
         this.setTip(ResManager.loadKDString("正在解析...", "AbstractForecastImportPlugin_1", "mmc-mrp-formplugin", new Object[0]));
         // The user id is captured here and the request context is carried into the worker, so
         // dealData runs under it.
         RequestContext rc = RequestContextCreator.createForThreadPool();
         long userId = rc.getCurrUserId();
         RequestContextRunnable runnable = new RequestContextRunnable(() -> {
            AbstractForecastImportPlugin.this.execute(userId);
         }, rc);
         Runnable r = ThreadLifeCycleManager.wrapRunnable(runnable);
         (new Thread(r)).start();
      } else {
         IFormView view = this.getView();
         IPageCache pageCache = this.getPageCache();
         String exceptionStack = pageCache.get("exception");
         String validateError = pageCache.get("validate_error");
         completed = pageCache.get("complete");
         String isError = pageCache.get("cache_is_error");
         String allRowStr = pageCache.get("cache_all_row");
         String successRowStr = pageCache.get("cache_success_row");
         // Priority order: a cached exception wins, then validation errors, then completion; with
         // none of these the worker is still running.
         if(exceptionStack != null) {
            ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
            progressBar.stop();
            // Clearing the cached progress lets a later OK press read 0 and start a fresh run.
            this.removeCache();
            view.hideLoading();
            view.showErrMessage(exceptionStack, "");
         } else {
            String msg;
            if(validateError != null) {
               List<String> validateErrors = SerializationUtils.fromJsonString(validateError, List.class);
               ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
               progressBar.stop();
               this.removeCache();
               view.hideLoading();
               // Missing counts default to 0. Example: allRow 10 and successRow 7 with no
               // all-error flag gives the partial message, 7 succeeded and 3 failed. If
               // setAllError stored any value, or either count is 0, the plain failure message is
               // shown instead.
               int allRow = allRowStr != null?Integer.parseInt(allRowStr):0;
               int successRow = successRowStr != null?Integer.parseInt(successRowStr):0;
               if(isError == null && successRow > 0 && allRow > 0) {
                  msg = String.format(ResManager.loadKDString("导入成功%1$s条，失败%2$s条，点击查看详情查询错误日志。", "AbstractForecastImportPlugin_3", "mmc-mrp-formplugin", new Object[0]), new Object[]{Integer.valueOf(successRow), Integer.valueOf(allRow - successRow)});
               } else {
                  msg = ResManager.loadKDString("导入失败，点击查看详情查询错误日志。", "AbstractForecastImportPlugin_2", "mmc-mrp-formplugin", new Object[0]);
               }

               this.getView().showErrorNotification(msg);
               // Builds the error workbook, caches its URL and reveals the view-details button.
               this.exportErrorInfo(validateErrors);
            } else if(completed != null) {
               ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
               progressBar.stop();
               // The value returned is the string "true" written by setCompleted.
               view.returnDataToParent(completed);
               view.close();
            } else {
               String tip = this.getTip();
               // While the worker runs, the tip and percentage it last cached are shown; the
               // percentage starts at 1.
               view.showProgressLoading(new LocaleString(tip), progress);
            }
         }
      }

   }

   /**
    * Called from the worker thread; the value appears on the next tick. Storing 0 would make the
    * next tick start another run.
    */
   protected void setProgress(int progress) {
      this.getPageCache().put("progress", String.valueOf(progress));
   }

   private int getProgress() {
      String str = this.getPageCache().get("progress");
      // A missing or blank value reads as 0, meaning no run has started.
      return StringUtils.isBlank(str)?0:Integer.parseInt(str);
   }

   protected void setTip(String tip) {
      this.getPageCache().put("tip", tip);
   }

   private String getTip() {
      return this.getPageCache().get("tip");
   }

   /**
    * Takes effect only when no exception or validation errors are cached, since onProgress checks
    * those first.
    */
   protected void setCompleted() {
      this.getPageCache().put("complete", String.valueOf(true));
   }

   /**
    * Stores the exception's text followed by one stack frame per line; its presence alone makes
    * the next tick stop the bar and show it.
    */
   protected void setExceptionStack(Exception exception) {
      StackTraceElement[] stackTrace = exception.getStackTrace();
      String stack = Arrays.stream(stackTrace).map(StackTraceElement::toString).collect(Collectors.joining("\n"));
      this.getPageCache().put("exception", exception.toString() + ": " + stack);
   }

   /**
    * Runs on the worker thread. The stream is closed whether or not dealData throws; a close
    * failure during an exception is attached as suppressed. An IOException or a runtime exception
    * is logged and cached as the exception, so the next progress tick stops the bar and shows it.
    */
   private void execute(long userId) {
      try (InputStream inputStream = this.getInputStream()) {
         List<String> validateErrors = new ArrayList();
         this.dealData(inputStream, userId, validateErrors);
         // Errors are cached only when at least one was added; with an empty list the key stays
         // absent, so the tick can reach the completion branch.
         if(!validateErrors.isEmpty()) {
            this.getPageCache().put("validate_error", SerializationUtils.toJsonString(validateErrors));
         }
      } catch (IOException | RuntimeException exception) {
         logger.error(exception);
         this.setExceptionStack(exception);
      }

   }

   /**
    * These counts feed the success and failure numbers in the message onProgress shows when
    * validation errors exist.
    */
   protected void setRowCache(int allRow, int successRow) {
      this.getPageCache().put("cache_all_row", String.valueOf(allRow));
      this.getPageCache().put("cache_success_row", String.valueOf(successRow));
   }

   /**
    * Any call, even with false, stores a value, and onProgress treats any stored value as every
    * row having failed.
    */
   protected void setAllError(boolean isError) {
      this.getPageCache().put("cache_is_error", String.valueOf(isError));
   }

   private void removeCache() {
      this.getPageCache().remove("progress");
      this.getPageCache().remove("exception");
      this.getPageCache().remove("validate_error");
      this.getPageCache().remove("cache_is_error");
      this.getPageCache().remove("cache_all_row");
      this.getPageCache().remove("cache_success_row");
   }

   /**
    * Reads only the first attachment. The query of its url carries configKey and id, which locate
    * the upload in the downloadable temp file cache.
    */
   private InputStream getInputStream() {
      List<Map<String, Object>> attachmentDataList = this.getAttachmentData();
      Map<String, Object> attachmentData = attachmentDataList.get(0);
      String fileUrl = (String)attachmentData.get("url");
      Map<String, String> parseUrl = this.parseUrl(fileUrl);
      TempFileCacheDownloadable downLoadCache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
      TempFileCacheDownloadable.Content content = downLoadCache.get(parseUrl.get("configKey"), parseUrl.get("id"));
      return content.getInputStream();
   }

   private List<Map<String, Object>> getAttachmentData() {
      AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("attachmentpanelap");
      return attachmentPanel.getAttachmentData();
   }

   private void exportErrorInfo(List<String> validateErrors) {
      // Layout: row 0 holds a red, centred header, and error i goes in row i + 1 of the single
      // column.
      SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook();
      SXSSFSheet sheet = sxssfWorkbook.createSheet();
      SXSSFRow headRow = sheet.createRow(0);
      SXSSFCell cell = headRow.createCell(0, CellType.STRING);
      CellStyle cellStyle = sxssfWorkbook.createCellStyle();
      Font font = sxssfWorkbook.createFont();
      font.setColor(IndexedColors.RED.getIndex());
      cellStyle.setFont(font);
      cellStyle.setAlignment(HorizontalAlignment.CENTER);
      cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
      cell.setCellStyle(cellStyle);
      cell.setCellValue(ResManager.loadKDString("错误原因", "AbstractForecastImportPlugin_4", "mmc-mrp-formplugin", new Object[0]));
      int errorInfoListSize = validateErrors.size();

      for(int i = 0; i < errorInfoListSize; ++i) {
         String errorInfo = validateErrors.get(i);
         SXSSFRow row = sheet.createRow(i + 1);
         row.createCell(0, CellType.STRING).setCellValue(errorInfo);
      }

      sheet.setColumnWidth(0, MAX_COLWIDTH);
      ByteArrayOutputStream outStream = null;
      ByteArrayInputStream inStream = null;

      try {
         outStream = new ByteArrayOutputStream();
         sxssfWorkbook.write(outStream);
         // The whole workbook is buffered in memory and then saved to the temp file cache, which
         // returns the download URL.
         inStream = new ByteArrayInputStream(outStream.toByteArray());
         TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
         String tempUrl = cache.saveAsUrl(ResManager.loadKDString("日志详情.xlsx", "AbstractForecastImportPlugin_5", "mmc-mrp-formplugin", new Object[0]), inStream, 7200);
         this.getPageCache().put("errorFileUrl", tempUrl);
         this.getView().setVisible(Boolean.TRUE, new String[]{"btn_view"});
      } catch (IOException exportException) {
         logger.error(exportException);
         // The failure surfaces as a business exception from the tick handler. The finally block
         // still closes the streams and the workbook, and logs close failures rather than throwing
         // them.
         throw new KDBizException("export failed:" + exportException.getMessage());
      } finally {
         try {
            if(outStream != null) {
               outStream.close();
            }

            if(inStream != null) {
               inStream.close();
            }

            sxssfWorkbook.close();
         } catch (IOException closeException) {
            logger.error(closeException);
         }

      }

   }

   // hook for subclasses: parse the uploaded file and collect validation errors
   protected void dealData(InputStream excelInputStream, long userId, List<String> validateErrors) {
   }

   /**
    * Expects a query after '?' whose parameters are key=value pairs separated by '&'; if a key
    * repeats, the later pair overwrites the earlier one.
    */
   private Map<String, String> parseUrl(String url) {
      String[] pairStr = url.split("\\?");
      String[] pairs = pairStr[1].split("&");
      Map<String, String> result = Maps.newHashMapWithExpectedSize(2);

      for(String pair : pairs) {
         String[] p = pair.split("=");
         result.put(p[0], p[1]);
      }

      return result;
   }
}
