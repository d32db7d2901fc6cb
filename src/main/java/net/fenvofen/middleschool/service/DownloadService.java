/*
 * Runs a background queue that downloads videos one at a time through the application's shared
 * download manager and mirrors each task's state and progress into DownloadItem and VideoListInfo
 * rows. The waiting queue is loaded from the database in onCreate, grown by start commands, and
 * reordered or trimmed by broadcasts, and after onCreate every read or change of it happens under
 * the service's lock. A timer task runs every 1500 ms: it starts the head of the queue when no
 * task has status 2, and it counts down toward stopping the service while nothing is active.
 * Progress writes go through a one-thread executor, and a finished file is encrypted on a thread
 * of its own.
 */
package net.fenvofen.middleschool.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.xckevin.download.DownloadListener;
import com.xckevin.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fenvofen.middleschool.MyApplication;
import net.fenvofen.middleschool.bean.DownloadItem;
import net.fenvofen.middleschool.bean.VideoListInfo;
import net.fenvofen.middleschool.utils.NetHelper;
import net.fenvofen.middleschool.utils.SPBehavHelper;
import net.fenvofen.middleschool.utils.XorUtils;

import org.litepal.crud.DataSupport;

public class DownloadService extends Service implements DownloadListener {
	private DownloadControlRcv receiver;
	/**
	 * The resume broadcast adds each task it resumes here, once per task; nothing else in this
	 * class reads the list.
	 */
	private List<DownloadTask> list = new ArrayList<DownloadTask>();
	/**
	 * The waiting queue. The main thread, the timer's monitor and the thread of a finished download
	 * all use it, so each does so holding the service's lock.
	 */
	private List<DownloadItem> diList = new ArrayList<DownloadItem>();
	/**
	 * With a single worker, progress writes reach the database in the order the callbacks submit
	 * them.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(1);

	@Override
	public void onCreate() {
		super.onCreate();
		receiver = new DownloadControlRcv();
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.fenvofen.middleschool.video_download_resume");
		filter.addAction("net.fenvofen.middleschool.video_download_pause");
		filter.addAction("net.fenvofen.middleschool.video_download_delete");
		filter.addAction("net.fenvofen.middleschool.video_download_delete_notstart");
		filter.addAction("net.fenvofen.middleschool.video_download_user_select_download");
		filter.addAction("net.fenvofen.middleschool.video_download_service_exit");
		// On API 33 and later the receiver is registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// Replaces the empty list with every stored row whose status is not 16, in the order the
		// query returns them.
		diList = DataSupport.where("status!=?",
				String.valueOf(16)).find(
				DownloadItem.class);
		// The first tick runs at once, then one runs every 1500 ms.
		timer.schedule(taskMonitor, 0, 1500);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A cancelled TimerTask cannot be scheduled again, so each restart of the monitor creates a
	 * new TaskMonitor on this timer.
	 */
	private Timer timer = new Timer();
	private TaskMonitor taskMonitor = new TaskMonitor();
	/**
	 * Counts idle monitor ticks before the service stops itself: 20 ticks at 1500 ms is about 30
	 * seconds.
	 */
	private int COUNTDOWN = 20;

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// Any start command, even one without a type, resets the idle countdown and keeps the
		// service alive.
		COUNTDOWN = 20;

		try {
			if (intent != null) {
				String type = intent.getStringExtra("type");
				if (type == null) {
					// An intent without a type never reaches the super call.
					return START_STICKY_COMPATIBILITY;
				}
				if (type.equals("video")) {
					// A missing id becomes 0, which then only matches a stored row whose VideoID
					// is 0.
					int videoId = intent.getIntExtra("id", 0);
					List<DownloadItem> tempDIList = DataSupport.where(
							"VideoID=?", String.valueOf(videoId)).find(
							DownloadItem.class);
					// Only the first stored row for the video is queued; if no row exists, the
					// request does nothing.
					if (tempDIList.size() > 0) {

						List<Integer> vidList = new ArrayList<Integer>();
						for (int i = 0; i < diList.size(); i++) {
							vidList.add(diList.get(i).getVideoID());
						}
						// queue the video only if it is not queued yet
						if (!vidList.contains(videoId)) {
							diList.add(tempDIList.get(0));

						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Counts the download manager's tasks with status 2, the same status onDownloadResumed
	 * records. The monitor and the receiver treat a nonzero result as a download already running.
	 */
	private int getDownloadingTask() {
		List<DownloadTask> list = MyApplication.downloadMan
				.getAllDownloadTask();

		for (int i = 0; i < list.size(); i++) {
			int status = list.get(i).getStatus();
			if (status == 16
					|| status == 32) {
				list.remove(i);
				i--;
			}
		}
		int counter = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getStatus() == 2)
				counter++;
		}
		return counter;
	}

	/**
	 * Counts tasks with status 4, the value onDownloadPaused writes. The monitor uses it to hold
	 * off the idle countdown.
	 */
	private int getPausedTask() {
		List<DownloadTask> list = MyApplication.downloadMan
				.getAllDownloadTask();
		int pause = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getStatus() == 4)
				pause++;
		}
		return pause;
	}

	/**
	 * Each status-2 task is paused with this service as listener, so onDownloadPaused records the
	 * pause in the database.
	 */
	private void pauseRunningTask() {
		List<DownloadTask> list = MyApplication.downloadMan
				.getAllDownloadTask();

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getStatus() == 2) {
				MyApplication.downloadMan
						.pauseDownload(list.get(i), this);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown refuses new progress jobs but lets jobs already queued finish.
		if (!executor.isShutdown())
			executor.shutdown();
		if (receiver != null)
			unregisterReceiver(receiver);
		if (timer != null)
			timer.cancel();
		Log.d("downloadservice", "------>ondestroy");
	}

	/**
	 * Queue items are matched by filename against the task name, which the monitor sets from the
	 * item's filename when it creates the task.
	 */
	private synchronized void removeTaskInList(DownloadTask task){
		if (diList.size() > 0) {
			String name = task.getName();
			for (int i = 0; i < diList.size(); i++) {

				if (diList.get(i).getFilename().equals(name)) {
					System.out.println("***** remove finished downloaditem object");
					diList.remove(i);
				}
			}
		}
	}

	@Override
	public void onDownloadCanceled(DownloadTask task) {
		// A cancelled download leaves the queue, so the monitor will not start it again.
		removeTaskInList(task);
	}

	@Override
	public void onDownloadFailed(DownloadTask task) {
		String id = task.getId();
		Log.d("download",id+ " \u4efb\u52a1failed");
	}

	@Override
	public void onDownloadPaused(DownloadTask task) {
		String id = task.getId();
		Log.d("download",id + " \u4efbpause");
		ContentValues values = new ContentValues();
		values.put("status",
				4);
		// Rows are found by taskId, which onDownloadStart stores when the task begins.
		int affect = DataSupport.updateAll(DownloadItem.class, values,
				"taskId = ?", id);
		Log.i("download"," pause update affect:"+affect);
		ContentValues stateValues = new ContentValues();
		stateValues.put("downloadState", 1);
		// VideoListInfo rows are keyed by FilePath equal to the task name. This class writes
		// downloadState 1 on pause, 2 on start or resume, and 4 on success.
		DataSupport.updateAll(VideoListInfo.class, stateValues, "FilePath = ?", task.getName());
	}

	@Override
	public void onDownloadResumed(DownloadTask task) {
		String id = task.getId();
		Log.d("download", id+" \u4efb\u52a1resume");
		ContentValues values = new ContentValues();
		values.put("status", 2);
		int affect = DataSupport.updateAll(DownloadItem.class, values,
				"taskId = ?", id);
		Log.i("download"," resume update affect:"+affect);
		
		ContentValues stateValues = new ContentValues();
		stateValues.put("downloadState", 2);
		DataSupport.updateAll(VideoListInfo.class, stateValues, "FilePath = ?", task.getName());
	}

	@Override
	public void onDownloadRetry(DownloadTask task) {
	}

	@Override
	public void onDownloadStart(DownloadTask task) {
		String id = task.getId();
		Log.d("downloadStart", id+" \u4efb\u52a1\u5f00\u59cb");
		ContentValues taskValues = new ContentValues();
		// Links the DownloadItem row, found by filename, to the task id that the later pause,
		// resume, progress and success updates search for.
		taskValues.put("taskId", id);
		taskValues.put("status", task.getStatus());
		taskValues.put("savedPath", task.getDownloadSavePath());
		taskValues.put("total", task.getDownloadTotalSize());
		DataSupport.updateAll(DownloadItem.class, taskValues,
				"filename=?", task.getName());

		getDownloadingTask();
		
		ContentValues values = new ContentValues();
		values.put("downloadState", 2);
		DataSupport.updateAll(VideoListInfo.class, values, "FilePath = ?", task.getName());
	}

	@Override
	public void onDownloadSuccessed(DownloadTask task) {
		// The work runs on a new thread, so the database updates and file encryption stay off the
		// callback's thread.
		Thread t = new Thread(){
			public void run() {
				String id = task.getId();
				Log.d("download", id+" \u4efb\u52a1\u5b8c\u6210");
				// Removing the item first means the next monitor tick finds a different queue
				// head.
				removeTaskInList(task);
				ContentValues values = new ContentValues();
				values.put("status", task.getStatus());
				values.put("finished", task.getDownloadTotalSize());
				int affect = DataSupport.updateAll(DownloadItem.class, values,
						"taskId = ?", id);
				Log.i("download"," successed update affect:"+affect);
				
				ContentValues stateValues = new ContentValues();
				stateValues.put("downloadState", 4);
				DataSupport.updateAll(VideoListInfo.class, stateValues, "FilePath = ?", task.getName());
				
				// the finished file is stored encrypted
				String filePath = task.getDownloadSavePath();
				// Encryption runs only after both database updates.
				XorUtils.encryptFile(filePath);
			};
		};
		t.start();
		
	}

	/**
	 * Holds only the most recent progress job.
	 */
	UpdateJob updateJob=null;
	@Override
	public void onDownloadUpdated(DownloadTask task, long downloadedSize,
			long totalSize) {

		String id = task.getId();
		
		ContentValues values = new ContentValues();
		values.put("finished", downloadedSize);
		// progress is written to the database on a single worker thread; each update is a new job,
		// so one still queued keeps its own id and values
			updateJob = new UpdateJob(values,id);
		// After onDestroy the executor is shut down, so late progress callbacks are dropped
		// instead of being rejected.
		if(!executor.isShutdown())
			executor.execute(updateJob);
	}

	class TaskMonitor extends TimerTask {
		
		@Override
		public void run() {
			// The monitor shares the queue with the receiver, onStartCommand and the success
			// thread, so it holds the service lock for the whole tick.
			synchronized (DownloadService.this) {
			if (NetHelper.isNetworkConnected(DownloadService.this)) {
				
				if (diList.size() > 0) {
					int count = getDownloadingTask();
					// A stored command value of 0 blocks automatic starts, even when nothing is
					// running.
					int userCtrl = SPBehavHelper.getInt(DownloadService.this,
							"net.fenvofen.middleschool.video_download_command");
					// start the head of the queue when nothing is running
					if (count == 0 && userCtrl != 0) {

						if (diList.size() <= 0)
							return;

						DownloadItem item = diList.get(0);
						DownloadTask taskNew = new DownloadTask();
						int videoId = item.getVideoID();
						String fileName = item.getFilename();

						String url = "http://video.example/Support/Download.aspx?DownloadVideo="
								+ fileName + "&VideoFileID=" + videoId;
						Log.d("download", "videodown" + "+url:" + url);
						taskNew.setName(fileName);
						taskNew.setUrl(url);
						// The id comes from the manager's configured creator, so rebuilding the
						// same task finds a task the manager already knows.
						taskNew.setId(MyApplication.downloadMan
								.getConfig().getCreator()
								.createId(taskNew));

						DownloadTask taskOld = MyApplication.downloadMan
								.findDownloadTaskById(taskNew.getId());
						// A known task is resumed and not added again, so the manager does not get
						// a second entry for the same id.
						if (taskOld != null) {
							System.out.println("taskOld!=null");
							MyApplication.downloadMan
									.resumeDownload(taskOld,
											DownloadService.this);
							Log.e("dadad", "\u4e0b\u8f7d\u8fc7");
						} else {
							System.out.println("taskOld is null");
							MyApplication.downloadMan
									.addDownloadTask(taskNew,
											DownloadService.this);
							Log.e("dadad", "weia\u4e0b\u8f7d\u8fc7");
						}

					} else {
						// When a task is already running, this branch only logs the queue head and
						// the next item.
						if(diList.size()>=1){
						DownloadItem item = diList.get(0);
						String temp = item.getTaskId() + " Title:"
								+ item.getTitle();
						Log.v("xxxmonitor", "\u76ee\u524d\u67091\u4e2a\u4efb\u52a1\u6b63\u5728\u4e0b\u8f7d\uff0cTaskId:" + temp);
						}else{
							Log.v("xxxmonitor", "\u76ee\u524d\u7b49\u5f85\u4e0b\u8f7d\u961f\u5217\u4e3a\u7a7a");
						}
						
						if(diList.size()>=2){
						DownloadItem item2 = diList.get(1);
						String temp2 = item2.getTaskId() + " Title:"
								+ item2.getTitle();
						Log.w("xxxmonitor", (diList.size()-1) + "\u4e2a\u4efb\u52a1\u6b63\u5728\u6b63\u5728\u6392\u961f\uff0c\u4e0b\u4e00\u4e2a\u4efb\u52a1TaskId:"
								+ temp2);
						}else{
							Log.v("xxxmonitor", "\u76ee\u524d\u4e0b\u8f7d\u961f\u5217\u53ea\u5269\u4e00\u4e2a\u4efb\u52a1\u5e76\u4e14\u5728\u4e0b\u8f7d");
						}
					}
				} else {
					Log.v("xxxmonitor", "\u76ee\u524d\u7b49\u5f85\u4e0b\u8f7d\u961f\u5217\u4e3a\u7a7a");
				}
				// stop the service after a while with nothing running or paused
				int count = getDownloadingTask();
				if (count == 0) {
					int pause = getPausedTask();
					if (pause > 0) {
						COUNTDOWN = 20;
					} else {
						COUNTDOWN--;
						Log.v("xxxmonitor", "countdown:" + COUNTDOWN);
						if (COUNTDOWN == 0)
							stopSelf();
					}
				} else {
					COUNTDOWN = 20;
				}
			}else{
				// The Timer thread cannot show a Toast, so the message is sent to the handler on
				// the main thread; while offline, the countdown does not move.
				handler.sendEmptyMessage(1);
			}
			} // synchronized
		}
	}

	private boolean notified=false;
	/**
	 * A Handler built without a Looper binds to the constructing thread's looper, which for a
	 * service is the main thread.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				// The offline Toast shows at most once per service instance, however many ticks
				// fail.
				if(!notified){
					Toast.makeText(DownloadService.this, "\u65e0\u6cd5\u5f00\u59cb\u4e0b\u8f7d\u4efb\u52a1\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u3002", Toast.LENGTH_SHORT).show();
					notified = true;
				}
			}
		}
	};
	
	
	class DownloadControlRcv extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Broadcasts change the queue and the monitor, so they take the same lock as the timer
			// task.
			synchronized (DownloadService.this) {
			if (intent != null) {
				String action = intent.getAction();
				Log.d("servicecontrol", "action:" + action);
				if (action.equals("net.fenvofen.middleschool.video_download_pause")) {
					String taskid = intent.getStringExtra("taskid");
					Log.d("servicecontrol", "pause" + taskid);
					DownloadTask task = MyApplication.downloadMan
							.findDownloadTaskById(taskid);
					// Pausing cancels the monitor, which stays stopped until a resume or
					// user-select broadcast schedules a new one, so the queue head is not started
					// on its own after a pause.
					if (taskMonitor != null)
						taskMonitor.cancel();
					if (task != null) {
						MyApplication.downloadMan
								.pauseDownload(task, DownloadService.this);

					}
				} else if (action.equals("net.fenvofen.middleschool.video_download_resume")) {
					String taskid = intent.getStringExtra("taskid");
					// only one task may run at a time
					int count = getDownloadingTask();
					// When a status-2 task exists, only a task that itself has status 2 is passed
					// to resumeDownload; any other request gets the Toast instead.
					if (count > 0) {
						DownloadTask dt = MyApplication.downloadMan.findDownloadTaskById(taskid);
						if (dt != null && dt.getStatus() == 2) {
							MyApplication.downloadMan
									.resumeDownload(dt, DownloadService.this);
						} else {
							Toast.makeText(DownloadService.this, "\u4eb2\uff0c\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u4e0b\u8f7d\u4e00\u4e2a\u4efb\u52a1\u3002", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						Log.d("servicecontrol", "resume" + taskid);
						DownloadTask task = MyApplication.downloadMan
								.findDownloadTaskById(taskid);

						if (task != null) {
							
							if (!list.contains(task)) {
								list.add(task);
							}
							MyApplication.downloadMan
									.resumeDownload(task, DownloadService.this);
						}
							// The monitor is restarted even when the task id was not found, so the
							// queue head can still start on the next tick.
							if (taskMonitor != null)
								taskMonitor.cancel();
						if (timer != null) {
							taskMonitor = new TaskMonitor();
							timer.schedule(taskMonitor, 0, 1500);
						}
					}
				}

				else if (action.equals("net.fenvofen.middleschool.video_download_delete")) {
					String[] taskIds = intent
							.getStringArrayExtra("taskids");
					// Several tasks can be cancelled at once; onDownloadCanceled then removes each
					// one from the queue.
					if (taskIds != null) {
						for (int j = 0; j < taskIds.length; j++) {
							String taskid = taskIds[j];
							if (taskid != null && taskid.length() > 0) {
								// Each cancel is wrapped on its own, so an exception for one id
								// does not stop the remaining ids.
								try {
									DownloadTask task = MyApplication.downloadMan
											.findDownloadTaskById(taskid);
									if (task != null) {
										Log.d("servicecontrol", "\u5df2\u627e\u5230\u8981\u5220\u9664\u7684\u4efb\u52a1:"
												+ taskid);
										MyApplication.downloadMan
												.cancelDownload(task,
														DownloadService.this);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				} else if (action.equals("net.fenvofen.middleschool.video_download_delete_notstart")){
					int videoId = intent.getIntExtra("videoId", 0);
					// A videoId of 0, including a missing extra, is ignored.
					if (videoId != 0) {
						for (int i = 0; i < diList.size(); i++) {
							if (diList.get(i).getVideoID() == videoId) {
								String fileName = diList.get(i).getFilename();

								// rebuild the task id to look up an existing task
								DownloadTask taskNew = new DownloadTask();

								// The id is rebuilt from a URL of the same form the monitor uses,
								// here without setting a task name.
								String url = "http://video.example/Support/Download.aspx?DownloadVideo="
										+ fileName + "&VideoFileID=" + videoId;
								taskNew.setUrl(url);
								String taskid = MyApplication.downloadMan
										.getConfig().getCreator()
										.createId(taskNew);

								final DownloadTask task = MyApplication.downloadMan
										.findDownloadTaskById(taskid);

								if (task == null) {
									// not started yet: just drop it from the queue
									System.out.println("\u6ca1\u5f00\u59cb");
									diList.remove(i);
									// The return leaves onReceive straight away, since the item
									// was dropped from the queue without touching the manager.
									return;
								} else {
									System.out.println("\u5df2\u7ecf\u5f00\u59cb");
									// already started: pause first, then cancel shortly after
									MyApplication.downloadMan
											.pauseDownload(
													task,
													DownloadService.this);
									// The cancel runs on the main thread 1500 ms after the pause
									// request.
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											MyApplication.downloadMan
													.cancelDownload(
															task,
															DownloadService.this);
										}
									}, 1500);

								}
								// Only the first queue item with this videoId is handled.
								break;
							}
						}
					}
				}else if (action.equals("net.fenvofen.middleschool.video_download_user_select_download")) {
					// move the selected video to the front of the queue
					int count = getDownloadingTask();
					if (count > 0) {
						Toast.makeText(DownloadService.this, "\u4eb2\uff0c\u540c\u4e00\u65f6\u523b\u53ea\u80fd\u4e0b\u8f7d\u4e00\u4e2a\u4efb\u52a1\u3002",
								Toast.LENGTH_LONG).show();

					}else{
						int videoId = intent.getIntExtra("id",0);
						
						if(diList.size()>0){
							if(videoId!=diList.get(0).getVideoID()){
						
								// If the video appears more than once, index ends at its last
								// occurrence.
								int index=-1;
								for(int i=0;i<diList.size();i++){
									
									int vid=diList.get(i).getVideoID();
									if(vid==videoId){
										index = i;
									}
								}
								if(index!=-1){
									if(index<diList.size()){
										// Inserting at 0 shifts the old entry up by one, hence
										// index+1. Example: [A,B,C] with C at 2 becomes [C,A,B,C],
										// then removing position 3 leaves [C,A,B].
										diList.add(0,diList.get(index));
										diList.remove(index+1);
									}
								}
								// restart the monitor
								if(taskMonitor!=null)
									taskMonitor.cancel();
								if(timer!=null){
									taskMonitor = new TaskMonitor();
									timer.schedule(taskMonitor, 0, 1500);
								}
							}else{
								// restart the monitor
								if(taskMonitor!=null)
									taskMonitor.cancel();
								if(timer!=null){
									taskMonitor = new TaskMonitor();
									timer.schedule(taskMonitor, 0, 1500);
								}
								System.out.println("in front of");
							}
						}
					}
				}else if (action.equals("net.fenvofen.middleschool.video_download_service_exit")) {
					Log.e("downloadservice", "\u505c\u6b62\u89c6\u9891\u4e0b\u8f7d\u670d\u52a1");
					// Active tasks are paused before stopping, so their paused state is written to
					// the database by onDownloadPaused.
					pauseRunningTask();
					stopSelf();
					Log.e("downloadservice", "\u505c\u6b62\u89c6\u9891\u4e0b\u8f7d\u670d\u52a1");
				}
			}
			} // synchronized
		}
	}

	/**
	 * Carries one progress update: the values to write and the task id whose DownloadItem rows
	 * receive them.
	 */
	class UpdateJob implements Runnable{
		ContentValues values;
		String id;
		public UpdateJob(ContentValues values, String id) {
			super();
			this.values = values;
			this.id = id;
		}
		public ContentValues getValues() {
			return values;
		}
		public void setValues(ContentValues values) {
			this.values = values;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		@Override
		public void run() {
			// String.valueOf turns a null id into the text "null" instead of throwing.
			DataSupport.updateAll(DownloadItem.class,
					values, "taskId = ?", String.valueOf(id));
		}
		
	}
}
