/*
 * Loads bundled assets: Read and ReadImage each pull a whole asset into memory, and ReadContent
 * rebuilds the Subject, choiceIndex and Content tables from text assets read through Read. Read
 * undoes a byte swap before turning the bytes into text. Read and ReadImage return null on any
 * failure, and ReadContent reports failure by returning false.
 */
package net.fenvofen.middleschool;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class ReadFile { 
	  public static String Read(String fileName,Context context) {         
	    InputStream is = null; 
	    String str = null;
	    try { 
	      AssetManager am = context.getAssets(); 
	      is = am.open(fileName);               
	      // The buffer is sized from available(), and the single read below treats that as the
	      // whole asset.
	      byte[] buffer = new byte[is.available()];         
	      is.read(buffer);         
	      is.close(); 
	      //解密过程 
	      int nLen=buffer.length;
	      //前半部分的偶数位字节与对称位置的字节交换
	      for (int i=0;i<nLen/2;i++) {
	    	  if (i%2==0) {
				byte temp=buffer[i];
				buffer[i]=buffer[nLen-i-1];
				buffer[nLen-i-1]=temp;
	    	  }
	      }
	      // The bytes are decoded with the platform default charset; any exception leaves str
	      // null.
	      str = new String(buffer); //str最终结果                 
	    } catch (Exception e) { 
	    } 
	    return str;
	  }
	  
	  /**
	   * 读入数据库
	   */
	public static boolean ReadContent(Context context){
		  SQLiteDatabase db = null;
		  try {
			db = DBHelper.helper.getWritableDatabase();
			db.execSQL("delete from Subject");
			//删除目录索引表
			db.execSQL("delete from choiceIndex");			
			//读入科目
			String txtSubject=Read("data1/0.db", context);
		    // Rows are separated by CRLF, and each kept row has the form SubjectID;Name.
		    txtSubject=txtSubject.replace("\r\n","'");
		    String[] SubjectList=txtSubject.split("\'");
		    db.beginTransaction();
		    for (int i = 0; i < SubjectList.length; i++) {	    	
		    	//避免读取无效数据,必须大于2
		    	if (SubjectList[i].length()>2 ) {
					String[] temp = SubjectList[i].split(";");
					String strSql = "insert into Subject "+
									"(SubjectID,Name)"+
									" values(?,?)";
					db.execSQL(strSql, new Object[] { temp[0],temp[1]});
					//增加默认目录
					strSql = "insert into choiceIndex "+
								"(SubjectID,qid)"+
								" values(" + temp[0]+ ",-1"+ ")";
					db.execSQL(strSql);
					//目录:SubjectID乘以100后再增加一个默认目录
					int sortID = Integer.parseInt(temp[0])*100;
					strSql = "insert into choiceIndex "+
							"(SubjectID,qid)"+
							" values(" + sortID+ ",-1"+ ")";
					db.execSQL(strSql);
				}
		    }
		    db.setTransactionSuccessful();
		    db.endTransaction();
			//读入科目内容
			db.execSQL("delete from Content");		
			String txtContent=Read("data1/1.db", context);
		    // Rows here are split on LF only; each has the form ContentID;SubjectID;Sorting;Title,
		    // and the body read from data3/<ContentID>.db is stored in Remark with ScrollTop 0.
		    txtContent=txtContent.replace('\n','\'');
		    String[] ContentList=txtContent.split("\'");
		    db.beginTransaction();
		    for (int i = 0; i < ContentList.length; i++) {	    	
		    	//避免读取无效数据
		    	if (ContentList[i].length()>5 ) {
					String[] temp = ContentList[i].split(";");
					String strText=Read("data3/"+temp[0]+".db", context);
					String strSql = "insert into Content "+
									"(ContentID,SubjectID,Sorting,Title,Remark,ScrollTop)"+
									" values(?,?,?,?,?,0)";
					db.execSQL(strSql, new Object[] { temp[0],temp[1],temp[2],temp[3],strText});
				}
		    }
		    db.setTransactionSuccessful();
		    db.endTransaction();
			
			//关闭连接
			db.close();
			return true;
			
		} catch (Exception e) {
			//出错时结束未完成的事务（不提交）并关闭连接
			if (db != null) {
				if (db.inTransaction()) {
					db.endTransaction();
				}
				db.close();
			}
			return false;
		} 
		
	  }

	  //读取图片
	  public static Bitmap ReadImage(String fileName,Context context) {      
	    Bitmap bitmap = null;
	    InputStream is = null;
	    try { 
	      AssetManager am = context.getAssets(); 
	      is = am.open(fileName);               
	      int len = is.available();         
	      byte[] buffer = new byte[len];         
	      is.read(buffer);         
	      is.close(); 
	      // Returns null when the asset is missing or its bytes are not an image BitmapFactory can
	      // decode.
	      bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length); 
	    } catch (Exception e) { 
	    }      
	    return bitmap; 
	  } 
}
