package kr.fendenex.ble_meter_logger;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class FileManager extends Activity {
    private boolean flag = false;

    int number = 0;

    File file = null;
    FileOutputStream os = null;
    InputStream is = null;

    String FileName = "";
    int SaveDataNo = 0;
    /**
     * FileName holds the file name relative to the BLEMeter folder, which both read methods
     * open.
     */
    public void setFilePath(String FileName){
        this.FileName = FileName;
        flag = false;
    }
    public String getFileName(){
        return this.FileName;
    }
    public void setFileSize(int FileSize){
        SaveDataNo = FileSize;
    }
    public int File_Read_DeviceType() {
        int DeviceType = 0;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath(); // 외부 저장소의 절대 경로를 구해온다.
        String folderName = path + "/"+"BLEMeter/";
        folderName += FileName;
        file = new File(folderName);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            for (int i=0; i<1; i++) {
                line = reader.readLine();
            }
            line = reader.readLine();
            DeviceType = Integer.parseInt(line.split("\t")[1]);
            reader.close();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return DeviceType;
    }
    public float[] File_Read() {
        float[] samples = new float[1];
        String path = Environment.getExternalStorageDirectory().getAbsolutePath(); // 외부 저장소의 절대 경로를 구해온다.
        String folderName = path + "/"+"BLEMeter/";
        folderName += FileName;
        file = new File(folderName);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            for (int i=0; i<3; i++) {
                line = reader.readLine();
            }
            line = reader.readLine();
            samples = new float[Integer.parseInt(line.split("\t")[1])];
            for (int i=0; i<5; i++) {
                line = reader.readLine();
            }
            int cnt = 0;
            while((line = reader.readLine()) != null) {
                String Data = line.split("\t")[1];
                samples[cnt] = Float.parseFloat(Data);
                cnt++;
            }
            reader.close();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return samples;
    }
    /**
     * Leaves os open for LogFile_DataWrite, so the two must be called in that order; returns null,
     * with os null, when the file cannot be made or its header cannot be written. The name is
     * <DeviceName>_<Utils.timer()>_<TableName>.txt. GraphActivity.setParsing splits it on "_", so
     * an underscore in the device name shifts its tokens.
     */
    public String LogFile_Make( String DeviceName,int DeviceType,String TableName,int DataNo,int Interval,int ACDC, int Gain,String DateTime){
        flag = true;
        number = 0;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath(); // 외부 저장소의 절대 경로를 구해온다.
        String folderName = path + "/BLEMeter";
        file = new File(folderName);
        if( ! file.exists() ) // 원하는 경로에 폴더가 있는지 확인
            file.mkdirs();
        String fname = folderName+"/";
        fname +=DeviceName+"_";
        fname +=Utils.timer();
        fname +="_"+TableName;
        fname += ".txt";

        file = new File(fname);
        try {
            os = new FileOutputStream(file);
            os.write("BLE Data File Format V1\n".getBytes());
            os.write(String.format("Device Type :\t%d\n",DeviceType).getBytes());
            os.write(String.format("Data Name :\t%s\n",TableName).getBytes());
            os.write(String.format("Data No :\t%d\n",DataNo).getBytes());
            os.write(String.format("Measurement Interval(sec) :\t%d\n",Interval).getBytes());
            os.write(String.format("DC or AC :\t%d\n",ACDC).getBytes());
            os.write(String.format("GAIN :\t%d\n",Gain).getBytes());
            os.write(String.format("Date and Time :\t%s\n",DateTime).getBytes());
            os.write("No\tData\n".getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            os = null;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                os.close();
            } catch (IOException c) {
                c.printStackTrace();
            }
            os = null;
            return null;
        }
        return fname;
    }

    /**
     * Rows are numbered from 1 with three decimals and a decimal point in every locale; for example,
     * count 0 and 1.5f give "1\t1.500".
     * Total_No must not exceed inDat.length. Closing os ends the file, so any later write needs a
     * new LogFile_Make.
     */
    public void LogFile_DataWrite(int Total_No,float[] inDat){
        try {
            for(int count=0;count<Total_No;count++){
                os.write(String.format(Locale.US, "%d\t%3.3f\n",count+1,inDat[count]).getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The first pass sizes the array and the second fills it with every entry name. File.listFiles
     * gives no guaranteed order.
     */
    public String[] File_List(){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath(); // 외부 저장소의 절대 경로를 구해온다.
        String folderName = path + "/" + "BLEMeter/";
        file = new File(folderName);
        int FileCnt=0;
        File[] fileList = file.listFiles();
        // folder not created yet
        if (fileList == null) {
            return new String[0];
        }
        for (File f : fileList) {
            if (f.isDirectory()) {
            }
            FileCnt++;
        }
        String[] Flist = new String[FileCnt];
        FileCnt=0;
        for (File f : fileList) {
            if (f.isDirectory()) {
            }
            Flist[FileCnt] = f.getName();
            FileCnt++;
        }
        return Flist;
    }
}
