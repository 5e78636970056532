/*
 * Shows a logged series of float samples as a line chart. onCreate reads the samples, a device
 * type and a name from the intent extras. It picks portrait or landscape from the screen's short
 * side in inches, sets the name labels through setParsing, and titles the vertical axis by device
 * type. It then feeds each sample to GraphCall in order. GraphCall shares mInc, mGraph_Max and
 * mGraph_Min across calls: it builds a new series when mInc is 0, widens the vertical range to fit
 * the extremes, and plots each point at mInc with a time label. onStop resets that state.
 */
package kr.fendenex.ble_meter_logger;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.steema.teechart.TChart;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.styles.Line;
import com.steema.teechart.styles.Series;

import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

public class GraphActivity extends AppCompatActivity {

    private static final String TAG = "Graph";
    private static final boolean D = false;

    private TChart mChart;

    private int mDeviceType=0;
    private float[] mLogData;

    private String mTableName;
    private String mDate;
    private String mTime;

    private TextView mFileName;
    private TextView mTextTableName;
    private LinearLayout GraphLayout;

    private Series mSeries;
    private int mTotalTime =0;
    /**
     * The x position of the next point and the seconds shown in its label; 0 means nothing has
     * been plotted yet.
     */
    private int mInc = 0;
    /**
     * Seconds between samples; at 1, each x value equals the sample index.
     */
    private int mSinterval=1;
    /**
     * Largest positive and smallest non-positive sample seen so far; both start at 0, so the
     * vertical range always includes 0.
     */
    private float mGraph_Max=0;
    private float mGraph_Min=0;

    /**
     * Tokens past the sixth "_" token are dropped. With four tokens (a table name without "_"), the
     * table name is token 3 alone.
     */
    private String[] mNameTokens = new String[6];
    /**
     * Splits name on "_" into mNameTokens and rebuilds mTableName from tokens 3 and 4. For
     * example, "M_a_b_Tab_1.txt" gives M, a, b, Tab, 1.txt and a table name of "Tab_1.txt". With
     * fewer than four tokens, token 3 is null and so is mTableName.
     */
    public void setParsing(String name){
        StringTokenizer TokenStr = new StringTokenizer(name, "_");
        int i=0;
        while(TokenStr.hasMoreTokens() && i < mNameTokens.length) {
            mNameTokens[i++] = TokenStr.nextToken();
        }
        mTableName = mNameTokens[4] == null ? mNameTokens[3] : mNameTokens[3]+"_"+mNameTokens[4];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);

        // Uses the shorter side so the result does not depend on how the device is held when the
        // activity starts.
        int portrait_width_pixel=Math.min(getResources().getDisplayMetrics().widthPixels,getResources().getDisplayMetrics().heightPixels);
        int dots_per_virtual_inch=getResources().getDisplayMetrics().densityDpi;

        // The int division truncates before the float conversion: 1080 px at 480 dpi gives 2 and
        // portrait, and 1200 px at 240 dpi gives 5 and landscape.
        float width_in_virtual_inch=portrait_width_pixel/dots_per_virtual_inch;
        if(width_in_virtual_inch<=2) {//phone 에서는 세로으로
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else {// tablet 에서는 가로으로
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        final Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        // The "type", "log" and "name" extras are read without checks, and mLogData's length is
        // used on the next lines.
        mDeviceType = intent.getExtras().getInt("type");
        mLogData = intent.getExtras().getFloatArray("log");
        mTableName = intent.getExtras().getString("name");
        mTotalTime = mLogData.length * mSinterval;

        mFileName = findViewById(R.id.text_graph_date);
        mTextTableName = findViewById(R.id.text_graph_tablename);
        // Set before setParsing, so this view shows the full name while mTextTableName shows only
        // token 3, joined with token 4 where there is one.
        mFileName.setText(mTableName);
        setParsing(mTableName);
        mTextTableName.setText(mTableName);

        GraphLayout = findViewById(R.id.layout_chart);
        mChart = new TChart(this);
        GraphLayout.addView(mChart);
        mChart.getPanel().setBorderRound(2);

        mChart.getHeader().setText(" ");
        mChart.setBackground(Color.fromArgb(242,242,242));
        mChart.getAspect().setView3D(false);
        mChart.getLegend().setVisible(false);
        mChart.getZoom().setAllow(false);
        try {

            // Built through reflection; a failure only prints the exception and leaves mSeries
            // null.
            mSeries = Series.createNewSeries(mChart.getChart(), Line.class, null);
            ((Line) mSeries).setSmoothed(true);
            ((Line) mSeries).setStacked(null);
            ((Line) mSeries).setTitle("");
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        mChart.getAxes().getLeft().getTitle().setAngle(360);
        // Type 0 labels the axis V, 1 mA and 2 A; any other value leaves the title unset.
        switch (mDeviceType){
            case 0:
                mChart.getAxes().getLeft().getTitle().setText("V");
                break;
            case 1:
                mChart.getAxes().getLeft().getTitle().setText( "mA");
                break;
            case 2:
                mChart.getAxes().getLeft().getTitle().setText( "A");
                break;
        }
        mChart.getAxes().getLeft().getTitle().getFont().setSize(30);
        mChart.getAxes().getLeft().getLabels().getFont().setSize(20);

        mChart.getAxes().getBottom().getTitle().setText("sec");
        mChart.getAxes().getBottom().getTitle().getFont().setSize(30);
        mChart.getAxes().getBottom().getLabels().getFont().setSize(20);
        // Points are added in array order, so sample i lands at x = i * mSinterval.
        for(int i=0;i<mLogData.length;i++){
            GraphCall(mLogData[i]);
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public void onStop(){
        super.onStop();
        // Clears the state GraphCall relies on, so its next call starts a fresh series with new
        // extremes.
        mInc = 0;
        mGraph_Max = 0;
        mGraph_Min = 0;
    }
    /**
     * Plots one sample at x = mInc, then advances mInc by mSinterval. On the first call it
     * replaces mSeries with a new red smoothed line whose x axis runs from 0 to the sample count,
     * with ticks every 300.
     */
    public void GraphCall(float data){
        int min=0,sec=0,hour=0;
        try {
            if(mInc == 0){
                mSeries = Series.createNewSeries(mChart.getChart(),Line.class,null);
                ((Line) mSeries).setSmoothed(true); // as the series set up in onCreate
                mSeries.setColor(Color.red);
                mSeries.getHorizAxis().setMinMax(0, mLogData.length);
                mSeries.getVertAxis().setIncrement(1);
                mSeries.getHorizAxis().setIncrement(300);
            }
            // A positive value can only raise mGraph_Max, and a zero or negative value can only
            // lower mGraph_Min.
            if(data > 0 ){
                if(data > mGraph_Max  ) mGraph_Max = data ;
            }else if ( data < mGraph_Min ) mGraph_Min = data;

            // Keeps the fixed -4 to 4 window while both extremes, scaled by 1.1, stay inside it. A
            // max of 3.2 and a min of -1 give 3.52 and -1.1, so the window stays -4 to 4; a max of
            // 10 with the same min gives -1.1 to 11.
            if((1.1*mGraph_Min > -4  ) && (1.1*mGraph_Max < 4) ){
                mSeries.getVertAxis().setMinMax(-4, 4);
            }else {
                mSeries.getVertAxis().setMinMax((1.1*mGraph_Min),(1.1*mGraph_Max));
            }

            mChart.getAxes().getBottom().getTitle().setText("Time");
            // The label is h:m:s from mInc without zero padding; mInc 3725 gives 1:2:5.
            hour = mInc / 3600;
            min = ((mInc / 60) % 60);
            sec = mInc % 60;
            String HoriStr= String.format("%d",hour)+":"+String.format("%d",min)+":"+String.format("%d",sec);
            mSeries.add(mInc,data,HoriStr,Color.red);

            mInc += mSinterval;

            mChart.addSeries(mSeries);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }
}
