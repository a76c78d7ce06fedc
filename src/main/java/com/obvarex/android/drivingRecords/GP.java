/*
 * Keeps app-wide values and helpers in one static, non-instantiable class. The static frame and
 * resolution fields are shared by whatever code calls the setters and getters. The typed getPref
 * and setPref overloads all read and write the single preferences file PREFS_NAME, using the key
 * constants declared here. The packet builders fill byte arrays at fixed offsets through the
 * private convertTimeToArray and convertFloatToArray helpers. The builders that take a Context
 * read the last fix that saveGpsPref stored. The remaining helpers format text and time, send SMS,
 * choose bitmap sample sizes, filter GPS fixes and compute distances.
 */
package com.obvarex.android.drivingRecords;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;

//定义全局参数与实用函数
public final class GP {
	/**
	 * These four geometry fields are null until their setters run, and they have no
	 * synchronization, so readers on other threads can see stale values.
	 */
	private static Point screenResolution;//屏幕分辨率
	private static Point cameraResolution;//照相分辨率
	private static Rect frameRect;//取景器长宽
	private static Rect frameRectInPreview; //取景器在Preview视图中的长宽
	
	/**
	 * Returns the shared Point itself, so a caller that changes its x or y changes what every
	 * later caller reads.
	 */
	public static final Point getScreenResolution() {
	    return screenResolution;
	}
	public static final Point getCameraResolution() {
	    return cameraResolution;
	}		
	public static final Rect getFrameRect(){
		return frameRect;
	}
	public static final Rect getFrameRectInPreview(){
		return frameRectInPreview;
	}
	
	/**
	 * Stores the caller's reference as is; later changes made to that Point by the caller show
	 * through the getter.
	 */
	public static final void setScreenResolution(Point p) {
	    screenResolution =p;
	}
	public static final void setCameraResolution(Point p) {
	    cameraResolution =p;
	}		
	public static final void setFrameRect(Rect r){
		frameRect=r;
	}
	public static final void setFrameRectInPreview(Rect r){
		frameRectInPreview=r;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//私有构造函数
	private GP() {		
    }
    //连接服务器参数
	public static final String PREFS_NAME = "com.obvarex.android.drivingRecords.prefs";
	/**
	 * Each PREFS_ key names an entry inside the PREFS_NAME file; renaming a string here makes
	 * values already saved under the old key unreachable.
	 */
	public static final String PREFS_Message = "Message";
	public static final String PREFS_IMEI = "IMEI";
	public static final String PREFS_ServerAddress = "ServerAddress";
    public static final String PREFS_ServerUDPport = "ServerUDPport";	
    public static final String PREFS_ServerTCPport = "ServerTCPport";
    public static final String PREFS_GPSInterval = "GPSInterval";
	public static final String PREFS_GPSBeginTime = "GPSBeginTime";
	public static final String PREFS_GPSEndTime = "GPSEndTime";
	public static final String PREFS_FastTcpInterval = "FastTcpInterval";
	public static final String PREFS_CompanyName = "CompanyName";//公司名称
	public static final String PREFS_LoginName = "LoginName"; //登陆名称
    public static final String PREFS_Pwd = "Pwd";
    public static final String PREFS_DaysDisplay = "DaysDisplay";
	public static final String PREFS_DaysPreserve = "DaysPreserve";
	public static final String PREFS_BootWelcomeAction = "BootWelcomeAction";
    public static final String PREFS_EmailAddress = "EmailAddress";
    public static final String PREFS_loginSettingSentout = "loginSettingSentout"; 
    public static final String PREFS_Nickname = "NickName"; 
    public static final String PREFS_MobileNumber = "MobileNumber";//绑定的手机号码

	//NodeList&Photo页面传递参数
	public static final String intentExtraName_latlng="com.obvarex.android.drivingRecords.intentExtraName_latlng";
	public static final String intentExtraName_replay="com.obvarex.android.drivingRecords.intentExtraName_replay";
	public static final String intentExtraName_gpsInfo="com.obvarex.android.drivingRecords.intentExtraName_gpsInfo";
	public static final String intentExtraName_gpsTime="com.obvarex.android.drivingRecords.intentExtraName_gpsTime";
	public static final String intentExtraName_distance="com.obvarex.android.drivingRecords.intentExtraName_distance";
	public static final String intentExtraName_travelMessage="com.obvarex.android.drivingRecords.intentExtraName_travelMessage";
	public static final String intentExtraName_videoFileName="com.obvarex.android.drivingRecords.intentExtraName_videoFileName";
	public static final String intentExtraName_videoFileNo="com.obvarex.android.drivingRecords.intentExtraName_videoFileNo";
	public static final String intentExtraName_photo_info="com.obvarex.android.drivingRecords.intentExtraName_photo_info";
	public static final String intentExtraName_photo_address="com.obvarex.android.drivingRecords.intentExtraName_photo_address";
	public static final String intentExtraName_photo_makeTime="com.obvarex.android.drivingRecords.intentExtraName_photo_makeTime";
	public static final String intentExtraName_fromTime="com.obvarex.android.drivingRecords.intentExtraName_fromTime";
	public static final String intentExtraName_toTime="com.obvarex.android.drivingRecords.intentExtraName_toTime";
	public static final String intentExtraName_photoTakenTime="com.obvarex.android.drivingRecords.intentExtraName_photoTakenTime";
	public static final String intentExtraName_photoDesc="com.obvarex.android.drivingRecords.intentExtraName_photoDesc";
	public static final String intentExtraName_photoBuffer="com.obvarex.android.drivingRecords.intentExtraName_photoBuffer";
	public static final String intentExtraName_photo="com.obvarex.android.drivingRecords.intentExtraName_photo";
	public static final String intentExtraName_markName="com.obvarex.android.drivingRecords.intentExtraName_markName";
	public static final String intentExtraName_datetime="com.obvarex.android.drivingRecords.intentExtraName_datetime";
	
	/**
	 * Some extras and actions use the com.android.obvarex prefix and others com.obvarex.android;
	 * sender and receiver must share the same constant, never a rebuilt string.
	 */
	public static final String intentExtraName_tcpService="com.android.obvarex.drivingRecords.intentExtraName_tcpService";
	public static final String intentExtraName_tcpSlowOrFast="com.android.obvarex.drivingRecords.intentExtraName_TcpSlowOrFast";
	public static final String intentExtraName_ifLoginSettingSentout="com.obvarex.android.drivingRecords.intentExtraName_ifLoginSettingSentout";
	public static final String intentExtraName_ifOpenGpsListener="com.android.obvarex.drivingRecords.intentExtraName_ifOpenGpsListener";

	public static final String intentExtraName_taskSid="com.android.obvarex.drivingRecords.intentExtraName_TaskSid";
	public static final String intentExtraName_taskKind="com.android.obvarex.drivingRecords.intentExtraName_TaskKind";
	public static final String intentExtraName_taskId="com.android.obvarex.drivingRecords.intentExtraName_TaskId";
	public static final String intentExtraName_taskFrom="com.android.obvarex.drivingRecords.intentExtraName_TaskFrom";
	public static final String intentExtraName_taskText="com.android.obvarex.drivingRecords.intentExtraName_TaskText";
	public static final String intentExtraName_taskTime="com.android.obvarex.drivingRecords.intentExtraName_TaskTime";
	
	public static final String intentExtraName_sentOutCmdKind="com.android.obvarex.drivingRecords.intentExtraName_SentOutCmdKind";
	
	public static final String intentAction_latlngDisplay="com.obvarex.android.drivingRecords.latlngDisplay";
	public static final String intentAction_displayTask="com.android.obvarex.koneMt.displayTask";
	public static final String intentAction_ifLoginSettingSentout="com.obvarex.android.drivingRecords.ifLoginSettingSentout";
    //接收发出命令的种类
	public static final int CMDKIND_HEARTBEAT=64;//心跳
	public static final int CMDKIND_GPS=65;//定位信息
	public static final int CMDKIND_REPLY=69;//反馈任务
	public static final int CMDKIND_SMS=70;//发送短信
	public static final int CMDKIND_SENDPREVIOUSINFO=71;//离线时信息发送
	public static final int CMDKIND_PHOTO=74;//发送照片
	public static final int CMDKIND_PHOTO_CONTINUOUSSEND=75;//连续发送照片
	public static final int CMDKIND_ZEROPHOTO=76;//零照片
	public static final int CMDKIND_LOGINSETTING=82;//登录设置
	public static final int CMDKIND_DOWNLOADMESSAGES=86;//从服务器下载Messages
	public static final int CMDKIND_DOWNLOADPHOTOES=87; //从服务器下载词条图片
	
    //程序设置交互参数
    public static final String PREFS_NODE_SUSPENDED = "nodeSuspended";
    public static final String PREFS_LatLng = "LatLng";

    public static final String PREFS_IfGPSenabled="IfGPSenabled";
    public static final String PREFS_IfGPSopened="IfGPSopened";//开启GPS时、该参数为真
    public static final String PREFS_IfNetworkConnected="IfNetworkConnected";
    public static final String PREFS_RouteName="RouteName";
    public static final String PREFS_RouteKeyword="RouteKeyword";
    public static final String PREFS_RouteBeginTime="RouteBeginTime";
    public static final String PREFS_IfUploading="IfUploading";

	public static final String PREFS_IfGPSserviceStarted="IfGPSserviceStarted";
	public static final String PREFS_partOfSmsText="partOfSmsText";
	public static final String PREFS_smsAddressFromServer="smsAddressFromServer";
	public static final String PREFS_smsAddressToServer="smsAddressToServer";

	public static final String ExitMarker="ExitMarker";
    public static final String ExitWriter="ExitWriter";
    public static final String ExitReplay="ExitReplay";	
	
	//长度及字符串
	public static final int length_replyPacket=40;
	/**
	 * GPS packet layout, 22 bytes: 0-6 time, 7-10 latitude, 11-14 longitude, 15-17 altitude, 18-19
	 * speed, 20-21 direction; 20+2 = 22.
	 */
	public static final int length_gpsPacket=22;
	public static final int NumberOfGpsRecordsSendOutOneTime=60;
    public static final int MaxLengthOfBufReceived=65536;
	public static final String BeginOfFeedback="ATFB>";
	public static final String BeginOfRemark="ATRK>";
	
	public static final String BeginOfRouteInfo="ATRI>";
	public static final String BeginOfRouteEndTime="ATET>";

	public static final String BeginOfDownloadRemark="ATDR>";
	public static final String BeginOfDownloadPhoto="ATDP>";
	public static final String seperator=">~<";
	
	public static final int MIN_FRAME_WIDTH = 240;
	public static final int MIN_FRAME_HEIGHT = 240;
	
	//场景代码
	public static final int RESULT_OK_MARK=11;//标记
	public static final int RESULT_OK_MESSAGE=12;
	public static final int RESULT_OK_PHOTO=13;
	public static final int RESULT_OK_PEPLAY=14;
	public static final int RESULT_OK_PHOTO_UPLOADING=15; //拍照返回，同时给录像service发送命令
	public static final int RESULT_OK_DATETIME=16;
	
	//自定义消息种类--为当前值
	public static final int msgWhat_newSmsArrived=14122;//收到新短信
	public static final int msgWhat_wrongCommand=14123;//收到错误命令
	public static final int msgWhat_ipSettingCommand=14124;//收到新IP地址和端口设置命令
	public static final int msgWhat_intervalSettingCommand=14125;//收到设置定位和回传间隔命令
	public static final int msgWhat_loginSettingSentoutFail=14128;//服务器确认设置命令错误
	public static final int msgWhat_loginSettingSentoutSuccess=14129;//服务器收到ID设置命令
	public static final int msgWhat_messageSentout=14138;//消息已经发送出去
	public static final int msgWhat_serverMessageDownloaded=14139;//服务器上消息已经下载

	
	//将位置信息初始化于西经89度，北纬40度的一个地点
	public static final float initialItemLat=40.0f;
	public static final float initialItemLng=-89.0f;	
	//logcat调试标记
	public static final String TAG = "DrivingRecords";


	//默认值
	public static final String gpsEndTimeDefault="20:00";
	public static final String gpsBeginTimeDefault="08:00";
	public static final int gpsDistanceDefault=0;
	public static final int daysDisplay=2; 
	public static final int daysPreserve=30;
	public static final int fastTcpIntervalDefault=2;
	public static final int slowTcpIntervalDefault=60;
	public static final int days_resendData=2;
	public static final int gpsIntervalDefault=1;
	public static final String recognizedExpressNumber="expNotRecognized";	//当无法识别快递单号时的默认常量
	//参数
	private static String smsAddressToServer="13800000000";
	private static String smsAddressFromServer="13800000000";
	private static String partOfSmsText="【示例】";
	public static final String PREFS_FromTimeOrToTime="fromTime";
	public static final String PREFS_GPSLongitude="gpsLongitude";
	public static final String PREFS_GPSLatitude="gpsLatitude";
	public static final String PREFS_GPSSpeed="gpsSpeed";
	public static final String PREFS_GPSInfo="gpsInfo";
	public static final String PREFS_GPSTime="gpsTime";
	public static final String PREFS_GPSDistance="gpsDistance";
	public static final String PREFS_GPSAccuracy="gpsAccuracy";
	
	public static final String PREFS_lastLongitude="lastLongitude";
	public static final String PREFS_lastLatitude="lastLatitude";
	
	/**
	 * Defaults returned by getServerAddress and the port getters when the matching preference has
	 * never been set.
	 */
	private static String serverAddress="203.0.113.33";
	private static int serverUDPport=8925;
	private static int serverTCPport=8926;
	
	public static final int rqstCodeFromExpSR=2;
	
	public static final int MAX_FRAME_WIDTH = 480;
	public static final int MAX_FRAME_HEIGHT = 360;
	
	/**
	 * The platform's broadcast action for an incoming SMS.
	 */
	public static final String intentAction_smsReceived="android.provider.Telephony.SMS_RECEIVED";	
	
	public static final float maxSpeed=80.0F; //最大假定速度，超过此速度则不画线
	
	public static final float stepSpeed=6.0F;//减速带步速变化门限，超过此值报警，设置成6，约合20 km/h
	
	public static final float MaxSpeedAllowed=200.0F; //超过此速度的信息将被抛弃
	
	/**
	 * 10 days × 24 h × 3600 s × 1000 ms = 864000000, which still fits in an int.
	 */
	public static final int TenDays		=864000000; //代表10天的毫秒数
	
	/**
	 * makeHeartbeatBuf and makeZeroPhotoBuf write these two bytes at indices 0 and 1.
	 */
	public final static byte firstByteInSendoutPacket=55;//定义发出信息包第一个字节的定义值
	public final static byte secondByteInSendoutPacket=101;//定义发出信息包第二个字节的定义值
	
	//省份的名称
	public final static String[] strProvinces={
		"安徽","北京","福建","甘肃",
		"广东","广西","贵州","海南",
		"河北","河南","黑龙江","湖北",
		"湖南","吉林","江苏","江西",
		"辽宁","内蒙古","宁夏","青海",
		"山东","山西","陕西","上海",
		"四川","天津","西藏","新疆",
		"云南","浙江","重庆"
	};
	//国家的名称
	public final static String[] strCountries={
		"阿根廷","阿联酋","阿曼",
		"埃及","埃塞俄比亚","爱尔兰","爱沙尼亚",
		"奥地利","澳大利亚","澳门",
		"巴布亚新几内亚","巴基斯坦","巴林",
		"巴拿马","巴西","白俄罗斯","保加利亚",
		"比利时","波兰","博茨瓦纳",
		"布基纳法索","朝鲜","丹麦","德国","俄罗斯",
		"法国","菲律宾","芬兰","刚果(布)","刚果(金)",
		"哥伦比亚","古巴","圭亚那","哈萨克斯坦",
		"韩国","吉布提","几内亚","加拿大","加纳","加蓬","柬埔寨",
		"捷克","卡塔尔","开曼群岛","科特迪瓦",
		"科威特","克罗地亚","肯尼亚","拉脱维亚",
		"老挝","卢森堡","卢旺达","罗马尼亚",
		"马达加斯加","马耳他","马来西亚","马里",
		"美国","蒙古","孟加拉国","秘鲁","摩洛哥",
		"莫桑比克","墨西哥","尼泊尔","尼日尔",
		"尼日利亚","挪威","葡萄牙","日本","瑞典",
		"瑞士","塞内加尔","塞浦路斯","沙特阿拉伯",
		"斯里兰卡","台湾","泰国","突尼斯","土耳其",
		"乌干达","乌克兰","西班牙","希腊","香港",
		"新加坡","新西兰","匈牙利","叙利亚","伊朗",
		"以色列","意大利","印度","印度尼西亚",
		"英国","约旦","越南","乍得"};	
    
    /**
     * Each overload opens PREFS_NAME in mode 0 (private) on every call. The static type of the
     * default picks the overload: 0 picks int, 0L long, 0f float. Reading a key through a type
     * other than the one it was stored with makes SharedPreferences throw ClassCastException.
     */
    public static final String getPref(Context ctx, String strPref, String strDefault)
    {
      SharedPreferences prefs = ctx.getSharedPreferences(GP.PREFS_NAME, 0);

      return prefs.getString(strPref, strDefault);
    }

    public static final int getPref(Context ctx, String strPref, int iDefault)
    {
      SharedPreferences prefs = ctx.getSharedPreferences(GP.PREFS_NAME, 0);

      return prefs.getInt(strPref, iDefault);
    }
    
    public static final long getPref(Context ctx, String strPref, long lDefault)
    {
      SharedPreferences prefs = ctx.getSharedPreferences(GP.PREFS_NAME, 0);

      return prefs.getLong(strPref, lDefault);
    }
    
    public static final float getPref(Context ctx, String strPref, float lDefault)
    {
      SharedPreferences prefs = ctx.getSharedPreferences(GP.PREFS_NAME, 0);

      return prefs.getFloat(strPref, lDefault);
    }
    
    public static final boolean getPref(Context ctx, String strPref, boolean bDefault)
    {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);

      return prefs.getBoolean(strPref, bDefault);
    }
	
    /**
     * The setters use commit(), which writes to disk on the calling thread before returning; its
     * boolean success result is ignored here.
     */
    public static final void setPref(Context ctx, String strPref, int iValue)
    {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
      SharedPreferences.Editor prefEditor = prefs.edit();
      prefEditor.putInt(strPref, iValue);
      prefEditor.commit();
    }

    public static final void setPref(Context ctx, String strPref, String strValue)
    {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
      SharedPreferences.Editor prefEditor = prefs.edit();
      prefEditor.putString(strPref, strValue);
      prefEditor.commit();
    }
    public static final void setPref(Context ctx, String strPref, long lValue)
    {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
      SharedPreferences.Editor prefEditor = prefs.edit();
      prefEditor.putLong(strPref, lValue);
      prefEditor.commit();
    }
    
    public static final void setPref(Context ctx, String strPref, float lValue)
    {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
      SharedPreferences.Editor prefEditor = prefs.edit();
      prefEditor.putFloat(strPref, lValue);
      prefEditor.commit();
    }
    
    public static final void setPref(Context ctx, String strPref, boolean lValue)
    {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
      SharedPreferences.Editor prefEditor = prefs.edit();
      prefEditor.putBoolean(strPref, lValue);
      prefEditor.commit();
    }
    
    /**
     * All six values go through one editor and a single commit, so readers never see a new time
     * paired with an old position. The convertReplyToArray, convertSmsToArray,
     * convertPhotoAndDescToArray and convertLatLngToArray overloads read these keys back.
     */
    public static final void saveGpsPref(Context ctx, float fLatitude, 
    		float fLongitude, float fSpeed, long thisTime, float fDistance, float fAccuracy)
    {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
      SharedPreferences.Editor prefEditor = prefs.edit();
      prefEditor.putFloat(PREFS_GPSLatitude, fLatitude);
      prefEditor.putFloat(PREFS_GPSLongitude, fLongitude);
      prefEditor.putFloat(PREFS_GPSSpeed, fSpeed);
      prefEditor.putLong(PREFS_GPSTime,thisTime);
      prefEditor.putFloat(PREFS_GPSDistance, fDistance);
	  prefEditor.putFloat(PREFS_GPSAccuracy, fAccuracy);
	   
	  prefEditor.commit();
      
    }
    
    /**
     * When nothing is stored, this falls back to the static field, which smsSender may already
     * have replaced with an earlier stored value.
     */
    public static final String getSmsAddressToServer(Context ctx){
    	  return getPref(ctx,PREFS_smsAddressToServer, smsAddressToServer);
      }
      
	  public static final String getSmsAddressFromServer(Context ctx){
  	     return getPref(ctx,PREFS_smsAddressFromServer, smsAddressFromServer);
      }
    
   	  public static final String getPartOfSmsText(Context ctx){
  	     return getPref(ctx,PREFS_partOfSmsText, partOfSmsText);
      }
   	  
   	  public static final void setSmsAddressToServer(Context ctx, String s){
		   setPref(ctx,PREFS_smsAddressToServer,s);
	  }
	  
	  public static final void setSmsAddressFromServer(Context ctx, String s){
		  setPref(ctx,PREFS_smsAddressFromServer,s);
	  }
	
	  public static final void setPartOfSmsText(Context ctx, String s){
		   setPref(ctx,PREFS_partOfSmsText,s);
		}
    
    /**
     * The default is 15 characters long, the exact count that sendIMEIToBuf reads.
     */
    public static final String getIMEI(Context ctx){
    	return getPref(ctx,PREFS_IMEI, "000000000000000"); 
    }
      
    public static final String getServerAddress(Context ctx){
    	return getPref(ctx,PREFS_ServerAddress, GP.serverAddress); 
    }

    public static final int getServerUDPport(Context ctx){
    	return getPref(ctx,PREFS_ServerUDPport, GP.serverUDPport); 
    }
  
    public static final int getServerTCPport(Context ctx){
    	return getPref(ctx,PREFS_ServerTCPport, GP.serverTCPport); 
    }
    
    //setPref
	public static final void setIMEI(Context ctx, String s){
	   setPref(ctx,PREFS_IMEI,s);
	}
	
	public static final void setServerAddress(Context ctx, String s){
		setPref(ctx,PREFS_ServerAddress,s);
	}
	
	public static final void setServerTCPport(Context ctx, int i){
		setPref(ctx,PREFS_ServerTCPport,i);
	}
	
	public static final void setServerUDPport(Context ctx, int i){
	      setPref(ctx,PREFS_ServerUDPport,i);      
    }

	//实用工具     
	//根据字符信息产生一个Toast
	public static final void makeToast(Context ctx, String strToast)
	{
		// Toast.makeText must run on a thread with a Looper, normally the UI thread.
		Toast.makeText(ctx, strToast, Toast.LENGTH_SHORT).show();
	}
	
	//产生一个15字节长度的心跳报文
	public static final byte[] makeHeartbeatBuf(Context ctx)
	{
		//产生检测数据包的缓冲区
	    byte tcpBuf0[] = new byte[15];
		// Packet layout, 15 bytes: 0-1 packet markers, 2 command kind, 3-5 zero, 6 total length
		// 15, 7-14 the packed IMEI.
		tcpBuf0[0]=GP.firstByteInSendoutPacket;
	    tcpBuf0[1]=GP.secondByteInSendoutPacket;
	    tcpBuf0[2]=(byte)GP.CMDKIND_HEARTBEAT;
	    tcpBuf0[3]=0;
	    tcpBuf0[4]=0;
	    tcpBuf0[5]=0;
	    tcpBuf0[6]=15;
	    // Fills bytes 7-14 of this same array in place, so the array must already be 15 bytes
	    // long.
	    sendIMEIToBuf(ctx,tcpBuf0);
		return tcpBuf0;
	}
	
	
	//产生一个零照片的报文
	public static final byte[] makeZeroPhotoBuf(Context ctx)
	{
		//产生检测数据包的缓冲区
	    byte tcpBuf0[] = new byte[15];
		// Same 15-byte layout as the heartbeat; only the command byte at index 2 differs.
		tcpBuf0[0]=GP.firstByteInSendoutPacket;
	    tcpBuf0[1]=GP.secondByteInSendoutPacket;
	    tcpBuf0[2]=(byte)GP.CMDKIND_ZEROPHOTO;
	    tcpBuf0[3]=0;
	    tcpBuf0[4]=0;
	    tcpBuf0[5]=0;
	    tcpBuf0[6]=15;
	    sendIMEIToBuf(ctx,tcpBuf0);
		return tcpBuf0;
	}
	
	//将IMEI写入缓冲区第7-14字节
	public static final void sendIMEIToBuf(Context ctx,byte[] buf){
	  //根据IMEI准备数据
	    String strImei=getIMEI(ctx);
	    // Declared outside the loop so that the catch block can log how far packing got.
	    int i=0;
    	try
    	{
    	    // Each pair of characters becomes one byte read as two hex-style digits: digits map to
    	    // 0-9 and letters from 'A' map to 10 upward. For "123456789012345", bytes 7-13 get
    	    // 0x12, 0x34, 0x56, 0x78, 0x90, 0x12, 0x34.
    	    for (i=0;i<7;i++){//数据缓冲中7-13位依次存放imei每两位字符对应的值
    		  char j= strImei.charAt(2*i);
    		  int j1=0;
    		  if (j>='A'){
    		     j1=j-'A'+10;
    		  } else {
    			 j1=j-'0';
    		  }
    		  j= strImei.charAt(2*i+1);
    		  int j2=0;
    		  if (j>='A'){
      		     j2=j-'A'+10;
      		  } else {
      			 j2=j-'0';
      		  }
    		  // The maximum is 15×16+15 = 255; the cast keeps the bit pattern, so values of 128
    		  // and above are stored as negative bytes.
    		  int j0=j1*16+j2;
    		  buf[i+7]=(byte)(j0 & 0x00ff); 
    	    }
    	    // The 15th character has no partner, so it fills the high nibble of byte 14 and the
    	    // low nibble stays 0; with "…45" the last '5' gives 0x50.
    	    char j= strImei.charAt(14);
			int j1=0;
			if (j>='A'){
			   j1=j-'A'+10;
			} else {
			   j1=j-'0';
			}
			int j0=j1*16;
			buf[14]=(byte)(j0 & 0x00ff); 
    	    	           
        }catch(Exception e)
        {   
            // A string shorter than 15 characters makes charAt throw. The bytes written before
            // that point stay in the buffer, and the rest keep their previous contents.
            Log.e(GP.TAG, "gps:index("+i+") out of bounds!");
        }
	}
	
    //将Location(时间、经纬度...)转换成发送出去的数组
	public static byte[] convertGpsToArray(long t1, 
    		 float latitude, float longitude, float altitude, float speed, float direction) {
	    // The helpers write non-overlapping ranges (see length_gpsPacket), so their order does not
	    // matter.
	    byte[] buffer =new byte[GP.length_gpsPacket];
	    convertTimeToArray(t1,buffer,0);
	    convertFloatToArray4(latitude, buffer, 7);
	    convertFloatToArray4(longitude, buffer,11);
	    
	    // Altitude gets a 3-byte signed encoding, while speed and direction get 2 bytes with no
	    // sign flag.
	    convertFloatToArray3(altitude, buffer, 15);
	    
	    convertFloatToArray2(speed, buffer,18);
	    convertFloatToArray2(direction, buffer, 20);
	    return buffer;
	}
	
	//将Location(时间、经纬度...)转换成发送出去的数组
	public static byte[] convertReplyToArray(long t1,
   		 float latitude, float longitude,long t2, int iTaskId,byte[] tc) {
	    // This overload takes both timestamps and the position from the caller instead of reading
	    // the saved fix.
	    byte[] buffer =new byte[GP.length_replyPacket];
	    int iMax=14; //要复制的段落长度

	    // The text is capped at 14 bytes so that 26+14 stays within 40. With a 20-byte tc, only
	    // tc[0..13] is copied. A shorter tc leaves the tail as the zeros from allocation.
	    if (tc.length<iMax){//由于字节数组长度要求不能太长，故只取前14个字节
	       iMax=tc.length;
	    } else {
	       iMax=14;
	    }	    
	    convertTimeToArray(t1,buffer,0);
	    convertFloatToArray4(latitude, buffer, 7);
	    convertFloatToArray4(longitude, buffer,11);
	    convertTimeToArray(t2,buffer,15);
	    
	    // Stores the task id big-endian at 22-25, so 0x01020304 gives 01 02 03 04. The arithmetic
	    // shift on the top byte is harmless, because the byte cast keeps only the low 8 bits.
	    buffer[25] = (byte)(iTaskId & 0x000000ff);
	    buffer[24] = (byte)((iTaskId & 0x0000ff00) >>8);
	    buffer[23] = (byte)((iTaskId & 0x00ff0000) >>16);
	    buffer[22] = (byte)((iTaskId & 0xff000000) >>24);
	    for(int i=0;i<iMax;i++){//反馈的汉字信息
			buffer[i+26]=tc[i];
		}    
	    return buffer;
	}
	
	//将Location(时间、经纬度...)转换成发送出去的数组--按字节数组发送反馈信息
	public static byte[] convertReplyToArray(Context ctx,int iTaskId,byte[] tc) {
	    byte[] buffer =new byte[GP.length_replyPacket];
	    int iMax=14; //要复制的段落长度	    
		// Uses the last fix stored by saveGpsPref. With nothing stored, time 0 encodes the epoch
		// in the device's time zone and both coordinates are 0.
		long t1=getPref(ctx,PREFS_GPSTime, 0L);
		float latitude=getPref(ctx, PREFS_GPSLatitude, 0f);
		float longitude=getPref(ctx, PREFS_GPSLongitude, 0f);
		// The reply time is the moment the packet is built, not the fix time.
		long t2=System.currentTimeMillis();
		
	    if (tc.length<iMax){//由于字节数组长度要求不能太长，故只取前14个字节
	       iMax=tc.length;
	    } else {
	       iMax=14;
	    }	    
	    convertTimeToArray(t1,buffer,0);
	    convertFloatToArray4(latitude, buffer, 7);
	    convertFloatToArray4(longitude, buffer,11);
	    convertTimeToArray(t2,buffer,15);
	    
	    buffer[22] = (byte)((iTaskId >> 24) & 0xff);//高字节
	    buffer[23] = (byte)((iTaskId >> 16) & 0xff);//正常字节
	    buffer[24] = (byte)((iTaskId >> 8) & 0xff);//正常字节
	    buffer[25] = (byte)(iTaskId  & 0xff);//低字节
	    for(int i=0;i<iMax;i++){//反馈的汉字信息
			buffer[i+26]=tc[i];
		}
	    
	    return buffer;
	}
	
	//将Location(时间、经纬度...)和请求反馈 转换成要发送出去的数组
	public static byte[] convertReplyToArray(Context ctx, int iTaskId,String strMessage) {
	    //定位信息
		long t1=getPref(ctx,PREFS_GPSTime, 0L);
		float latitude=getPref(ctx, PREFS_GPSLatitude, 0f);
		float longitude=getPref(ctx, PREFS_GPSLongitude, 0f);
		long t2=System.currentTimeMillis();
	    byte[] buffer =new byte[GP.length_replyPacket];
	    convertTimeToArray(t1,buffer,0);
	    convertFloatToArray4(latitude, buffer, 7);
	    convertFloatToArray4(longitude, buffer,11);
	    convertTimeToArray(t2,buffer,15);
	    //任务识别码
	    
	    buffer[22] = (byte)((iTaskId >> 24) & 0xff);//高字节
	    buffer[23] = (byte)((iTaskId >> 16) & 0xff);//正常字节
	    buffer[24] = (byte)((iTaskId >> 8) & 0xff);//正常字节
	    buffer[25] = (byte)(iTaskId  & 0xff);//低字节
	    //后14位
	    byte[] replyBuf;
		try {
			// A CJK character takes 3 UTF-8 bytes, so the 14-byte cap below holds four such
			// characters plus 2 bytes of a fifth.
			replyBuf = strMessage.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this fallback to the default charset is
			// not expected to run.
			Log.i(TAG,"smsReceiver:utf8 encoding is not supported! ");
			replyBuf = strMessage.getBytes(); 
		}
		
		int iMax=14; //要复制的段落长度
		if (replyBuf.length<iMax){//由于字节数组长度要求不能太长，故只取前14个字节
		    iMax=replyBuf.length;
		} else {
		    iMax=14;
		}	    
	    for(int i=0;i<iMax;i++){//反馈的汉字信息
			buffer[i+26]=replyBuf[i];
		}  	
	    
	    return buffer;
	}
	
	//将Location(时间、经纬度...)和短信 转换成要发送出去的数组
	public static byte[] convertSmsToArray(long t1,
  		 float latitude, float longitude,long t2, String strSms) {
	
        byte[] replyBuf;
		try {
			replyBuf = strSms.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.i(TAG,"smsReceiver:utf8 encoding is not supported! ");
			replyBuf = strSms.getBytes(); 
		}
		
		// The 24-byte header is a 2-byte length, 7-byte fix time, two 4-byte coordinates and a
		// 7-byte send time. The length counts the header too, so "hi" gives 26. Only the low 16
		// bits of the length are stored.
		int iLength=replyBuf.length+24;
	    byte[] buffer =new byte[iLength];

	    // Big-endian length: buffer[0] holds the high byte and buffer[1] the low byte.
	    buffer[1] = (byte)(iLength & 0xff);
	    buffer[0] = (byte)((iLength  & 0xff00) >>8);
	    // Every offset is shifted 2 past the GPS packet layout to make room for the length: time
	    // 2-8, latitude 9-12, longitude 13-16, send time 17-23.
	    convertTimeToArray(t1,buffer,2);
	    convertFloatToArray4(latitude, buffer, 9);
	    convertFloatToArray4(longitude, buffer,13);	    
	    convertTimeToArray(t2,buffer,17);

	    for(int i=0;i<replyBuf.length;i++){
			buffer[i+24]=replyBuf[i];
		}	 	    
	    return buffer;
	}
	
	//将Location(时间、经纬度...)和短信 转换成要发送出去的汉字数组
	public static byte[] convertSmsToArray(Context ctx, String strSms) {
	    //定位信息
		long t1=getPref(ctx,PREFS_GPSTime, 0L);
		// Same layout as the previous overload, but the fix comes from saved preferences and the
		// send time is now.
		float latitude=getPref(ctx, PREFS_GPSLatitude, 0f);
		float longitude=getPref(ctx, PREFS_GPSLongitude, 0f);
		long t2=System.currentTimeMillis();
		
		//短信
        byte[] smsBuf;
		try {
			smsBuf = strSms.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.i(TAG,"smsReceiver:utf8 encoding is not supported! ");
			smsBuf = strSms.getBytes(); 
		}
		
		int iLength=smsBuf.length+24;
	    byte[] buffer =new byte[iLength];

	    buffer[1] = (byte)(iLength & 0xff);
		buffer[0] = (byte)((iLength & 0xff00) >>8);
	    convertTimeToArray(t1,buffer,2);
	    convertFloatToArray4(latitude, buffer, 9);
	    convertFloatToArray4(longitude, buffer,13);	    
	    convertTimeToArray(t2,buffer,17);

	    for(int i=0;i<smsBuf.length;i++){
			buffer[i+24]=smsBuf[i];
		}	 	    
	    return buffer;
	}
	
	//将短信转换成要发送出去的汉字数组，不需要位置信息
	public static byte[] convertSmsToArrayNoGps(String strSms) {
		//短信
        byte[] smsBuf;
		try {
			smsBuf = strSms.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG,"smsReceiver:utf8 encoding is not supported! ");
			smsBuf = strSms.getBytes(); 
		}
		//短信+2位
		int iLength=smsBuf.length+2;
	    byte[] buffer =new byte[iLength];

	    buffer[1] = (byte)(iLength & 0xff);
		buffer[0] = (byte)((iLength & 0xff00) >>8);
	    
	    for(int i=0;i<smsBuf.length;i++){
			buffer[i+2]=smsBuf[i];
		}	 	    
	    return buffer;
	}
	
	//将照片数据转换成要发送出去的数组--位置信息从保存的GPS参数中获取
	public static byte[] convertPhotoAndDescToArray(Context ctx,byte[] photo, String msg,
			long takenTime,int iTaskId) {
		//短信
        byte[] msgBuf;
		try {
			msgBuf = msg.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG,"smsReceiver:utf8 encoding is not supported! ");
			msgBuf = msg.getBytes(); 
		}
		// msgLength counts its own 2 length bytes. Bytes 0-25 follow the reply layout, 26-27 hold
		// msgLength, the text starts at 28, and the photo starts at 26+msgLength. A 6-byte text
		// with a 1000-byte photo gives msgLength 8, a total of 1034, and the photo at 34.
		int msgLength=msgBuf.length+2;
		int iPacketLength=24+2+msgLength+photo.length;
		byte[] buffer =new byte[iPacketLength];		
		//24位
	    long t1=getPref(ctx,PREFS_GPSTime, 0L);
		// Unlike the reply builders, this one defaults to 90 and 180 when no fix is stored.
		float latitude=getPref(ctx, PREFS_GPSLatitude, 90f);
		float longitude=getPref(ctx, PREFS_GPSLongitude, 180f);
		convertTimeToArray(t1,buffer,0);
	    convertFloatToArray4(latitude, buffer, 7);
	    convertFloatToArray4(longitude, buffer,11);	    
	    // The photo's taken time takes the slot at 15-21 that the reply packets use for the send
	    // time.
	    convertTimeToArray(takenTime,buffer,15);
	    
	    //4位ID识别码
	    buffer[22] = (byte)((iTaskId >> 24) & 0xff);//高字节
	    buffer[23] = (byte)((iTaskId >> 16) & 0xff);//正常字节
	    buffer[24] = (byte)((iTaskId >> 8) & 0xff);//正常字节
	    buffer[25] = (byte)(iTaskId  & 0xff);//低字节
	    //后N位
	    buffer[26] = (byte)((msgLength >> 8) & 0xff);//hbs
	    buffer[27] = (byte)(msgLength  & 0xff);//lbs
	    //2表示文本长度+等待位置，msgLength表示图片描述
	    for(int i=0;i<msgBuf.length;i++){
			buffer[i+28]=msgBuf[i];
		}
	    for(int j=0;j<photo.length;j++){
	    	 // msgLength+24+2 is the first byte after the text; it equals 28+msgBuf.length.
	    	 buffer[msgLength+24+2+j]=photo[j];
	    }    
	    return buffer;
	}
	
	//将照片转换成要发送出去的数组
	public static byte[] convertPhotoDescLatlngToArray(byte[] photo, String msg,
			long takenTime,long gpsTime, float latlng[], int iTaskId) {
		//短信
        byte[] msgBuf;
		try {
			msgBuf = msg.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG,"smsReceiver:utf8 encoding is not supported! ");
			msgBuf = msg.getBytes(); 
		}
		// 24+2 = 26 header bytes: two 7-byte times, two 4-byte coordinates and a 4-byte task id.
		int iHeaderLength=24+2;
		int msgLength=msgBuf.length+2;//包括自身的2位
		int iPacketLength=iHeaderLength+msgLength+photo.length;
		byte[] buffer =new byte[iPacketLength];		
		
		//24位
	    convertTimeToArray(gpsTime,buffer,0);
	    // latlng must hold at least two values: [0] is latitude and [1] is longitude.
	    convertFloatToArray4(latlng[0], buffer, 7);
	    convertFloatToArray4(latlng[1], buffer,11);	    
	    convertTimeToArray(takenTime,buffer,15);
	    
	    //4位ID识别码
	    buffer[22] = (byte)((iTaskId >> 24) & 0xff);//高字节
	    buffer[23] = (byte)((iTaskId >> 16) & 0xff);//正常字节
	    buffer[24] = (byte)((iTaskId >> 8) & 0xff);//正常字节
	    buffer[25] = (byte)(iTaskId  & 0xff);//低字节
	    //后N位  
	    buffer[26] = (byte)((msgLength >> 8) & 0xff);//hbs
	    buffer[27] = (byte)(msgLength  & 0xff);//lbs
	    //2表示文本长度+等待位置，msgLength表示图片描述
	    for(int i=0;i<msgBuf.length;i++){
			buffer[i+28]=msgBuf[i];
		}
	    // Same placement as the per-byte loop in convertPhotoAndDescToArray, done in one bulk
	    // copy.
	    System.arraycopy(photo, 0, buffer, msgLength+24+2, photo.length); 
	    return buffer;
	}
	
	//将经纬度信息转换成位置信息Byte[]
	public static byte[] convertLatLngToArray(Context ctx){
       // Latitude goes at 0-3 and longitude at 4-7, each in the 4-byte decimal encoding; the
       // defaults are 90 and 180 when no fix is stored.
       byte[] buffer =new byte[8];//只有浮点表示的位置信息
	   float latitude=getPref(ctx, PREFS_GPSLatitude, 90f);
	   float longitude=getPref(ctx, PREFS_GPSLongitude, 180f);
       convertFloatToArray4(latitude, buffer, 0);
	   convertFloatToArray4(longitude, buffer,4);	    

	   return buffer;
	}

	/**
	 * Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…" in the default time zone. Each field is
	 * stored as a plain binary byte, so minute 45 becomes 45. Byte 0 is always 20, so a year
	 * outside 2000-2099 keeps only its last two digits in byte 1.
	 */
	private static void convertTimeToArray(long t1,byte[] buffer,int iStart){
	  Timestamp ts1 = new Timestamp(t1);
	  // The first 19 characters stop before the fractional seconds, which are dropped.
	  String sDate=ts1.toString().substring(0, 19);
	  buffer[iStart+0]=20;
	  buffer[iStart+1]=Integer.valueOf(sDate.substring(2, 4)).byteValue();
	  buffer[iStart+2]=Integer.valueOf(sDate.substring(5, 7)).byteValue();
	  buffer[iStart+3]=Integer.valueOf(sDate.substring(8, 10)).byteValue();
	  buffer[iStart+4]=Integer.valueOf(sDate.substring(11, 13)).byteValue();
	  buffer[iStart+5]=Integer.valueOf(sDate.substring(14, 16)).byteValue();
	  buffer[iStart+6]=Integer.valueOf(sDate.substring(17, 19)).byteValue();
	}
	

	//对于负数，第一段加128，然后将4段数据从补零后的字符串中取出
	private static void convertFloatToArray4(float aFloat,byte[]buffer, int bytePosition) {
		// Works on the absolute value; the sign goes into the high bit (128) of byte 0. Eight
		// decimal digits are packed two per byte from Float.toString, skipping the '.' position
		// for each magnitude range. The zero padding keeps charAt in bounds for short strings.
		float f=aFloat;
		if (f>=0) {
			;
		} else {
			f = 0 - f;
		}
		String bit = Float.toString(f);
		bit = bit + "00000000";// 先补零
		// Three integer digits: 116.39 → "116.3900000000" → bytes 11, 63, 90, 0, which reads
		// 116.39000.
		if (f >= 100) {
			buffer[bytePosition + 0] = (byte) (Character.digit(bit.charAt(0), 10)
					* 10
					+ Character.digit(bit.charAt(1), 10)
					+ (aFloat >= 0 ? 0 : 128));
			buffer[bytePosition + 1] = (byte) (Character.digit(bit.charAt(2), 10)
					* 10 + Character.digit(bit.charAt(4), 10));
			buffer[bytePosition + 2] = (byte) (Character.digit(bit.charAt(5), 10)
					* 10 + Character.digit(bit.charAt(6), 10));
			buffer[bytePosition + 3] = (byte) (Character.digit(bit.charAt(7), 10)
					* 10 + Character.digit(bit.charAt(8), 10));
		} else if (f >= 10) {
			buffer[bytePosition + 0] = (byte) (Character.digit(bit.charAt(0), 10)
					+ (aFloat >= 0 ? 0 : 128));
			buffer[bytePosition + 1] = (byte) (Character.digit(bit.charAt(1), 10)
					* 10 + Character.digit(bit.charAt(3), 10));
			buffer[bytePosition + 2] = (byte) (Character.digit(bit.charAt(4), 10)
					* 10 + Character.digit(bit.charAt(5), 10));
			buffer[bytePosition + 3] = (byte) (Character.digit(bit.charAt(6), 10)
					* 10 + Character.digit(bit.charAt(7), 10));
		} else {
			// One integer digit: byte 0 carries only the sign, and the digits start in byte 1:
			// 5.25 → 0, 52, 50, 0.
			buffer[bytePosition + 0] = (byte) (aFloat >= 0 ? 0 : 128);
			buffer[bytePosition + 1] = (byte) (Character.digit(bit.charAt(0), 10)
					* 10 + Character.digit(bit.charAt(2), 10));
			buffer[bytePosition + 2] = (byte) (Character.digit(bit.charAt(3), 10)
					* 10 + Character.digit(bit.charAt(4), 10));
			buffer[bytePosition + 3] = (byte) (Character.digit(bit.charAt(5), 10)
					* 10 + Character.digit(bit.charAt(6), 10));
		}
	}

	//对于负数，第一段加128，然后将3段数据从补零后的字符串中取出
	 private static void convertFloatToArray3(float aFloat,byte[]buffer, int bytePosition) { 
		    // Keeps one decimal: bytes 1-2 hold the digits ddd.d. Below 1000, byte 0 is just the
		    // sign flag.
		    float f=aFloat;
		    if (f>=0){
		    	;
		    } else {
		    	f=0-f;
		    }
		    String bit=Float.toString(f);
		    bit=bit+"00000000";//先补零
		    // Thousands: byte 0 is the thousands digit plus 16 if positive or 128 if negative.
		    // 1234.5 → 17, 23, 45.
		    if (f>=1000){
		    	buffer[bytePosition+0]=(byte)(Character.digit(bit.charAt(0),10)+(aFloat>=0?16:128)); 		    
		    	buffer[bytePosition+1]=(byte)(Character.digit(bit.charAt(1),10)*10+Character.digit(bit.charAt(2), 10)); 
			    buffer[bytePosition+2]=(byte)(Character.digit(bit.charAt(3),10)*10+Character.digit(bit.charAt(5), 10));
		    } else if (f>=100){
		    	buffer[bytePosition+0]=(byte)(aFloat>=0?0:128); 
		    	buffer[bytePosition+1]=(byte)(Character.digit(bit.charAt(0),10)*10+Character.digit(bit.charAt(1), 10)); 
			    buffer[bytePosition+2]=(byte)(Character.digit(bit.charAt(2),10)*10+Character.digit(bit.charAt(4), 10)); 
		    }else if (f>=10){
		    	buffer[bytePosition+0]=(byte)(aFloat>=0?0:128); 
		    	buffer[bytePosition+1]=(byte)Character.digit(bit.charAt(0),10); 
		    	buffer[bytePosition+2]=(byte)(Character.digit(bit.charAt(1),10)*10+Character.digit(bit.charAt(3),10));		  
		     } else {//小于10	    	 
		    	 // 5.6 → 0, 0, 56.
		    	 buffer[bytePosition+0]=(byte)(aFloat>=0?0:128); 
		         buffer[bytePosition+1]=0;
	    		 buffer[bytePosition+2]=(byte)(Character.digit(bit.charAt(0),10)*10+Character.digit(bit.charAt(2),10));		  
		     }
	 }
	
	 /**
	  * Two bytes with one decimal and no sign handling: 123.4 → 12, 34; 12.5 → 1, 25; 3.7 → 0, 37.
	  */
	 private static void convertFloatToArray2(float aFloat,byte[]buffer, int bytePosition) {
		    String bit=Float.toString(aFloat);
		    bit=bit+"00000000";//先补零
		    if (aFloat>=100){
		    	buffer[bytePosition]=(byte)(Character.digit(bit.charAt(0),10)*10+Character.digit(bit.charAt(1), 10)); 
			    		    	
		    	buffer[bytePosition+1]=(byte)(Character.digit(bit.charAt(2),10)*10+Character.digit(bit.charAt(4), 10)); 
			    
		    } else if (aFloat>=10){
		    	buffer[bytePosition]=(byte)Character.digit(bit.charAt(0),10); 
		    	
		    	buffer[bytePosition+1]=(byte)(Character.digit(bit.charAt(1),10)*10+Character.digit(bit.charAt(3), 10)); 
			    
		    }else { //小于10	    	 
		    	buffer[bytePosition]=0;
		    		    	
		    	buffer[bytePosition+1]=(byte)(Character.digit(bit.charAt(0),10)*10+Character.digit(bit.charAt(2), 10));
		     }
		    
	 }
	
	//发送短信--发送的手机号改为了变量或函数参数
	public static void smsSender (Context ctx,String smsText){
		
		// Reads the stored address and also copies it into the static fallback field.
		String receiveAddress=getSmsAddressToServer(ctx);
		smsAddressToServer=receiveAddress;
		Log.i(TAG,"smsSender:address="+receiveAddress+
				",msg="+smsText);
		SmsManager sms = SmsManager.getDefault();
		// This PendingIntent is passed as the sent callback for every part sent below.
		Intent smsSent = new Intent(ctx,SmsMessage.class);
	    PendingIntent pi = PendingIntent.getActivity(ctx,0, smsSent,0); 
		// 70 characters is the single-message limit for UCS-2 text. Longer text is split by
		// divideMessage and each part goes out as its own sendTextMessage, so the parts arrive as
		// separate messages.
		if (smsText.length()>70){ //当信息长度超过70个字时，需要分段发送
			ArrayList<String> divideContents = sms.divideMessage(smsText); 
		    for (String text : divideContents) { 
		    	sms.sendTextMessage(receiveAddress, null,text, pi, null); 
		    }
		} else {
		    sms.sendTextMessage(receiveAddress, null,smsText, pi, null); 
		}         
	}	

	//将字符串中的引号、换行和#替换为安全字符
	public static String wellformedString(String s){
	    // Trims before each replacement, so a newline turned into a space at either end is trimmed
	    // by the next step. "a'b#" gives "a`b@". A null argument throws NullPointerException.
	    s=s.trim().replace('\'', '`');
		s=s.trim().replace('"', '`');
	    s=s.trim().replace('\n', ' '); 
		s=s.trim().replace('\r', ' '); 
		s=s.trim().replace('#', '@'); 
	    return s;
	}

	//将形如142342345的整型时间转换为短型形式
	public static String long2Date(long lTime,int iLength){
		// iLength picks the prefix of the "yyyy-mm-dd hh:mm:ss.f" string in the default time zone:
		// 10 gives the date, 16 stops at minutes, 19 at seconds. A value longer than the string
		// throws.
		return (new Timestamp(lTime)).toString().substring(0,iLength);
	}
	
	public static String timestamp2Date(Timestamp lTime,int iLength){
		return lTime.toString().substring(0,iLength);
	}
		
	//将整数的毫秒数转化成Time模式
	public static String int2Time(int iDuration){
		// 3725000 ms → 1 h, 2 min, 5 s → "01:02:05". Under an hour the hour part is left out:
		// 125000 → "02:05". An int limits input to about 596 hours.
		int iHour=iDuration/(1000*3600);
		int iMinute=(iDuration%(1000*3600))/(1000*60);
		int iSecond=((iDuration%(1000*3600))%(1000*60))/1000;
		String s0="";
		if (iHour>=10){
			s0=iHour+":";
		} else if (iHour>0){
			s0="0"+iHour+":";
		} else {
			s0="";
		}
		return (s0+(iMinute<10?"0":"")+iMinute+":"+(iSecond<10?"0":"")+iSecond);
	}
	
	//将float类型省略规定位数之后的长度
	 public static String float2String(float f1, int iLength){
		 // Builds "#0." followed by iLength zeros, so 2 gives "#0.00" and 3.14159 formats as
		 // "3.14"; iLength ≤ 0 gives "#0", a whole number.
		 String s="#0.";
		 if (iLength>0){
			 for (int i=0;i<iLength;i++){
				s=s+"0";
			 }
		 } else {
			s="#0";
		 }
	    // DecimalFormat rounds HALF_EVEN and uses the default locale's decimal separator, which
	    // may be a comma.
	    DecimalFormat df = new DecimalFormat(s);//按指定的小数位数格式化
	    return df.format(f1);
	 }
	 
	 //压缩图像的采样率计算
	 public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
	    // Rounds the initial factor up: up to 8 it goes to a power of two (3 → 4, 5 → 8); above 8
	    // it goes to a multiple of 8 (9 → 16, 17 → 24).
	    int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

	    int roundedSize;
	    if (initialSize <= 8) {
	        roundedSize = 1;
	        while (roundedSize < initialSize) {
	            roundedSize <<= 1;//左移，取不小于initialSize的2的幂
	        }
	    } else {
	        roundedSize = (initialSize + 7) / 8 * 8;//向上取8的倍数
	    }
	    return roundedSize;
	}
	 
	private  static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
	    // options must already hold outWidth and outHeight, for example from a bounds-only decode.
	    double w = options.outWidth;
	    double h = options.outHeight;
	    // lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels:
	    // 4000×3000 with a limit of 1000000 gives ceil(sqrt(12)) = 4. An argument of -1 disables
	    // that limit.
	    int lowerBound = (maxNumOfPixels == -1) ? 1 :  (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
	    int upperBound;
	    if (minSideLength == -1) {
	    	upperBound = 128;
	    } else {
	    	// upperBound is the largest factor that keeps the shorter side at least minSideLength:
	    	// 4000×3000 with 480 gives min(8, 6) = 6.
	    	upperBound =(int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
	    }

	    // In the example, upper 6 ≥ lower 4, so this does not apply. With minSideLength 1000 the
	    // upper bound would be 3, and 4 would be returned.
	    if (upperBound <lowerBound) {
	       // return the larger one when there is no overlapping zone.
	       return lowerBound;
	    } 

	    // When both limits are given and overlap, the side limit wins: the example returns 6,
	    // which computeSampleSize rounds to 8.
	    if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
	    	return 1;
	    } else if (minSideLength == -1) {
	    	return lowerBound;
	    } else {
	    	return upperBound;
	    }
	}
	
	//判定是不正确的GPS数据包--false,否则，true
	public static boolean ifCorrectGps(long timeDifference, float speed, float accuracy){
		// Each check rejects on its own. Speed 50, time difference 1000 and accuracy 80 give false
		// because of the accuracy check, since the bound includes 80.
		boolean bRet=true;
		if (speed>=GP.MaxSpeedAllowed){
			bRet=false;
		} else if (Math.abs(timeDifference)>GP.TenDays){//当当前实时时间和GPS时间相差超过10天似乎可以认为是不正确的数据
			bRet=false;
		} else if (accuracy>=80.0F){//当精度值不小于80时,认为是不正确的数据
			bRet=false;
		}
		return bRet;
	}
	
	//将Bitmap转换成PNG字节流
	public static byte[] Bitmap2Bytes(Bitmap bm) {
	       ByteArrayOutputStream baos = new ByteArrayOutputStream();
	       // PNG is lossless, so the quality argument of 100 has no effect.
	       bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	       return baos.toByteArray();
    }
	 
	 /**
	  * Degrees to radians, as needed by Math.sin and Math.cos.
	  */
	 private static double rad(double d)
	 {
	    return d * Math.PI / 180.0D;
	 }
	
	 //地球赤道半径
	 private static float EARTH_RADIUS=6378137;
	 /**
	  * 根据经纬度，计算两点间的直线距离，单位：米
	  * 
	  * @param lat1
	  *            A点的纬度
	  * @param lng1
	  *            A点的经度
	  * @param lat2
	  *            B点的纬度
	  * @param lng2
	  *            B点的经度
	  * @return 两点间的距离（米）
	  */
	 public static float getDistance(float lat1, float lng1, float lat2,
		            float lng2) {
		        // Haversine distance on a sphere with the equatorial radius. Points one degree of
		        // latitude apart give about 6378137 × π/180 ≈ 111319.49 m.
		        double radLat1 = rad(lat1);
		        double radLat2 = rad(lat2);

		        double a = radLat1 - radLat2;
		        double b = rad(lng1) - rad(lng2);

		        // The asin/sqrt form keeps precision for very short distances, where an arccosine
		        // form would lose it.
		        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
		                + Math.cos(radLat1) * Math.cos(radLat2)
		                * Math.pow(Math.sin(b / 2), 2)));
		        s = s * EARTH_RADIUS;
		        // Rounds the metres to four decimal places before narrowing to float.
		        s = Math.round(s * 10000) / 10000.0;
		        return (float) s;
	 }
}
