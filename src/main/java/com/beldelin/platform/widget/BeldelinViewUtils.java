/*
 * Builds, in code, the LinearLayout rows used on account screens: input fields with a clear
 * button, a code field with an image slot, a phone row with a send button, titles, button bars, a
 * notice and a read-confirmation row. Every builder uses the constructor's Context, converts dp
 * sizes through dip2px and draws backgrounds with createRoundedBackground. Children a caller needs
 * later carry the string constants as tags, so they can be found on the returned layout by tag.
 * The countdown runs on a background thread that posts ticks to messageHandler, which updates the
 * shared countDownView on the UI side. createReadLayout combines that countdown with a checkbox
 * and reports when both conditions hold.
 */
package com.beldelin.platform.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinLang;
import com.beldelin.platform.android.BeldelinPhoneCodes;

public class BeldelinViewUtils
{
    /**
     * Tag values set on child views so they can be looked up with findViewWithTag on a returned
     * layout; several builders reuse the same tag, so a lookup is only unique within one returned
     * layout.
     */
    public static final String EDITTEXT_TAG = "editText";
    public static final String TEXTVIEW_TAG = "textView";
    public static final String IMAGEVIEW_TAG = "imageView";
    public static final String CHA_TAG = "cha";
    public static final String BUTTON_TAG = "button";
    public static final String BUTTON1_TAG = "btn1Tag";
    public static final String BUTTON2_TAG = "btn2Tag";

    /**
     * Message code for countdown ticks; handleMessage ignores messages with any other what value.
     */
    private final int countDownTick = 0;
    /**
     * Shared by crateCountDownTV and messageHandler; each crateCountDownTV call replaces it, so
     * ticks from any running countdown thread update only the most recently created view.
     */
    private TextView countDownView;
    private Context context;
    /**
     * Both flags feed createReadLayout: readConfirmed turns true when the countdown ends,
     * readChecked mirrors the checkbox, and canClick is their AND.
     */
    private boolean readConfirmed = false;
    private boolean readChecked = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, normally
     * the UI thread; the countdown thread posts here because only that thread may change
     * countDownView.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == countDownTick)
            {
                if(countDownView == null)
                {
                    return;
                }
                // msg.obj is the seconds left with an s suffix, e.g. "3s"; the view shows it after
                // a leading space.
                String countDownStr = (String)msg.obj;
                countDownView.setTextColor(Color.RED);
                countDownView.setText(" "+ countDownStr);
                countDownView.setTextSize(20);
                Log.d("beldelin", "进入前");
                // The last tick sent is "0s", so this hides the view when the countdown reaches
                // zero.
                if(countDownStr.equals("0s"))
                {
                    Log.d("beldelin", "进入后");
                    countDownView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Receives the phone code string chosen in the code list dialog.
     */
    public interface LocationSelectListener
    {
        void onSelect(String code);
    }

    //各个界面button用到的颜色参数
    String buttonColor = "#5d86b2";
    /**
     * These colour fields, together with buttonColor, are instance fields because the button
     * builders overwrite them for the tw-fg location and the touch listeners read them again on
     * ACTION_UP; once overwritten they keep the new value for later layouts from this instance.
     */
    String leftButtonColor = "#92acc9";
    String rightButtonColor = "#ffbb34";
    String leftButtonTextColor = "#5d86b2";

    private BeldelinLang lang;

    /**
     * The context is used for every view built and for the display density in dip2px;
     * crateCountDownTV also casts it to Activity when a listener is given.
     */
    public BeldelinViewUtils(Context _context)
    {
        lang = BeldelinLang.getInstance();
        this.context = _context;
    }

    /**
     * 创建账号，密码输入布局
     *
     * @param _text   输入框前面的显示内容
     * @param _hint   编辑框动态提示内容
     * @param _phone 是否显示国家电话终端 ,
     * @return LinearLayout
     */
    
    public LinearLayout createInputLayout(String _text, String _hint, boolean _phone)
    {
        // Returned row holds label, weighted EditText and clear button, in that order, on a 1px
        // gray-stroked background; with _phone set and a location other than cn or cn-supercell,
        // the label becomes a clickable phone-code picker.
        int padding = 2;
        int marginBottom = 8;

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to content.
        LinearLayout.LayoutParams param = new LayoutParams(-1, -2);

        //外层LinearLayout （整个输入框）
        param.setMargins(dip2px(padding), 0, dip2px(padding), dip2px(marginBottom));
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Stroke width 1 is raw pixels, not dp, and fill 0 leaves the inside transparent.
        rootLayout.setBackgroundDrawable(createRoundedBackground(0, 1, Color.GRAY, 0));
        rootLayout.setGravity(Gravity.CENTER);

        int leftPadding = 10;
        int rightPadding = 10;

        rootLayout.setPadding(dip2px(leftPadding), 0, dip2px(rightPadding), 0);

        //输入框最左边用户名称显示的textview
        final TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(-2, -1));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor("#537fa8"));
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is the dip2px result in pixels rather
        // than scaled sp.
        textView.setTextSize(0, dip2px(20));
        textView.setTag(TEXTVIEW_TAG);

        textView.setText(_text);
        rootLayout.addView(textView); // 用户名

        //输入框右边用户名编辑框，输入用户名等信息
        LinearLayout.LayoutParams editParam = new LayoutParams(-1, -2, 1.0f);
        editParam.setMargins(0, 0, 0, 0);

        final EditText editText = new EditText(context);
        editText.setHint(_hint);
        editText.setLayoutParams(editParam);
        editText.setPadding(dip2px(4), dip2px(9), 0, dip2px(9));
        // A null background removes the default underline; the row's stroked background frames the
        // field instead.
        editText.setBackgroundDrawable(null);
        editText.setSingleLine();
        editText.setTextColor(Color.BLACK);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setTag(EDITTEXT_TAG);

        // When the language is "ar" the entered text is right-aligned.
        final String language = Beldelin.getLang();
        if(language.equals("ar")){//阿拉伯语
            editText.setGravity(Gravity.RIGHT);
        }

        editText.clearFocus();
        rootLayout.addView(editText);

        rootLayout.setLayoutParams(param);
        // Replaces the CENTER gravity set earlier on this row.
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);//设置rootLayout中子view的对齐方式
        //设置输入框整体的内边距
        rootLayout.setPadding(dip2px(4), dip2px(1), 0, 0);
        // Elsewhere than cn and cn-supercell the label starts as a fixed default code, and tapping
        // it opens the code list.
        if (_phone && !Beldelin.getLocation().equals("cn")  && !Beldelin.getLocation().equals("cn-supercell"))
        {
            textView.setText("🇲🇾+60");
            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    LocationSelectListener selectListener = new LocationSelectListener()
                    {
                        @Override
                        public void onSelect(String phoneCode)
                        {
                            // The chosen code replaces the label text.
                            textView.setText(phoneCode);
                        }
                    };
                    if (!Beldelin.getLocation().equals("cn"))
                    {

                        // Codes come from BeldelinPhoneCodes for the current location; the same
                        // array backs the adapter and LocationItemClickListener, so a list
                        // position maps straight to its code.
                        final String[] phonecodes = BeldelinPhoneCodes.getInstance().getPhonecodes(Beldelin.getLocation());
                        ListView lv = new ListView(context);
                        lv.setLayoutParams(new LayoutParams(dip2px(268), dip2px(388)));
                        lv.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, phonecodes));
                        final BeldelinDialog cDialog = new BeldelinDialog(context);
                        // The dialog window is set to 288 by 388dp, 20dp wider than the 268dp list
                        // it holds.
                        cDialog.getWindow().getAttributes().height = dip2px(388);
                        cDialog.getWindow().getAttributes().width = dip2px(288);
                        lv.setOnItemClickListener(new LocationItemClickListener(selectListener, phonecodes, cDialog));
                        cDialog.setContentView(lv);

                        if(!cDialog.isShowing())
                        {
                            cDialog.show();
                        }
                    }


                }
            });
        }
        //编辑输入框的清除按钮
        LinearLayout clearLayout = new LinearLayout(context);
        // A 30dp box around the 25dp icon gives the clear button a larger touch area than the
        // image.
        clearLayout.setLayoutParams(new LayoutParams(dip2px(30), dip2px(30)));
        clearLayout.setGravity(Gravity.CENTER);
        ImageView clearImage = new ImageView(context);
        clearImage.setImageResource(android.R.drawable.ic_delete);
        clearImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        clearImage.setLayoutParams(new ViewGroup.LayoutParams(dip2px(25), dip2px(25)));
        clearImage.setColorFilter(Color.parseColor("#6D6D6F"));
        clearLayout.addView(clearImage);
        // PhoneInputWatcher shows this box while the field has text and hides it when empty;
        // ClearTextClickListener empties the field, which in turn hides the box.
        editText.addTextChangedListener(new PhoneInputWatcher(clearLayout));
        clearLayout.setOnClickListener(new ClearTextClickListener(editText));
       
        // A new EditText starts empty, and a hint does not count as text, so the button starts
        // hidden until the first character is typed.
        if(TextUtils.isEmpty(editText.getText().toString())){
            clearLayout.setVisibility(View.GONE);
        }
        
        clearLayout.setTag(CHA_TAG);
        
        rootLayout.addView(clearLayout);//设置最后的清除按钮的布局
        return rootLayout;
    }
    
 
    /**
     * Same row without the phone-code picker.
     */
    public LinearLayout createInputLayout(String _text, String _hint)
    {
    	return createInputLayout(_text, _hint, false);
    }   

    /**
     * 创建信息提示以及倒数时间动态显示界面
     *
     * @param second
     * @param listener
     * @return
     */
    public TextView crateCountDownTV(final int second, final CountFinishedListener listener)
    {
        // Each call replaces the shared view that messageHandler writes to.
        countDownView = new TextView(context);
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                // Sends one tick per second from second down to 0; e.g. second=10 sends "10s"
                // through "0s", eleven ticks over about eleven seconds, since it also sleeps after
                // the last one.
                for (int i = second; i >= 0; i--)
                {
                    Message message = new Message();
                    message.what = countDownTick;
                    message.obj = i + "s";
                    // Ticks go through messageHandler because this background thread must not
                    // change views itself.
                    messageHandler.sendMessage(message);
                    // onCountFinish runs on the UI thread once the zero tick has been sent; with a
                    // non-null listener the context must be an Activity, or the cast throws
                    // ClassCastException.
                    if (i == 0 && listener != null)
                    {
                    	((Activity)context).runOnUiThread(new Runnable(){
							@Override
							public void run() {
								listener.onCountFinish();
							}
                    	});
                    }
                    SystemClock.sleep(1000);
                }
            }
        };
        thread.start();
        return countDownView;
    }

    /**
     * Called once per countdown, on the UI thread, when the count reaches zero.
     */
    public interface CountFinishedListener
    {
        void onCountFinish();
    }

    /**
     * 创建验证码输入框 +图片验证码显示
     *
     * @return LinearLayout
     */
    public LinearLayout createCodeLayout()
    {
        // Row of a weighted code field and an 80dp image slot tagged IMAGEVIEW_TAG; the image
        // itself is left empty here.
        LinearLayout.LayoutParams param;


        LinearLayout rootLayout = new LinearLayout(context);

        param = new LayoutParams(-1, -2);
        param.setMargins(dip2px(2), 0, dip2px(2), dip2px(8));
        rootLayout.setLayoutParams(param);
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);

        LayoutParams editParam = new LayoutParams(-1, -2, 1.0f);
        EditText editText = new EditText(context);
        editText.setTag(EDITTEXT_TAG);
        editText.setHint(lang.userCode());
        editText.setTextSize(0, dip2px(14));
        editText.setPadding(dip2px(8), dip2px(9), 0, dip2px(9));
        editText.setLayoutParams(editParam);
        editText.setSingleLine();
        editText.setTextColor(Color.BLACK);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Plain text input, unlike the digits-only field in createMobileCodeLayout.
        editText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        editText.setBackgroundDrawable(createRoundedBackground(0, 1, Color.GRAY, 0));
        rootLayout.addView(editText);

        ImageView verifyImage = new ImageView(context);
        verifyImage.setBackgroundColor(Color.GRAY);
        verifyImage.setTag(IMAGEVIEW_TAG);
        // Height -1 makes the image as tall as the row, whose height the EditText sets.
        LayoutParams imageParam = new LayoutParams(dip2px(80), -1);
        imageParam.setMargins(dip2px(12), 0, 0, 0);
        verifyImage.setLayoutParams(imageParam);
        // With 1px padding and cropToPadding, the gray background stays visible as a one-pixel
        // frame around the image.
        verifyImage.setCropToPadding(true);
        verifyImage.setPadding(1, 1, 1, 1);
        rootLayout.addView(verifyImage);

        return rootLayout;
    }

    /**
     * 创建标题布局
     *
     * @param _textView
     */
    public LinearLayout createTitleLayout(String _textView)
    {
        //创建layout总布局
        LayoutParams param = new LayoutParams(-1, -2);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(param);
        rootLayout.setGravity(Gravity.CENTER);

        //创建内容显示textView
        TextView textView = new TextView(context);
        textView.setText(_textView);
        // The title has a fixed 35dp height whatever its text size.
        textView.setHeight(dip2px(35));
        textView.setTextColor(Color.parseColor("#537fa8"));
        textView.setTextSize(0, dip2px(20));
        rootLayout.addView(textView);

        return rootLayout;
    }

    /**
     * 创建单个按钮布局
     *
     * @param _text
     */

    public LinearLayout createSingleBtnLayout(String _text)
    {
        // The same params object is given to both the row and the button, so the button fills the
        // row width.
        LayoutParams param = new LayoutParams(-1, -2);

        //创建总布局
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(param);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setPadding(dip2px(1), 0, dip2px(1), 0);

        //button
        final TextView button = createButton(_text, Color.WHITE);
        button.setLayoutParams(param);
        button.setTag(BUTTON_TAG);
        // contains, not equals, so any location string holding tw-fg switches the colour, and the
        // field keeps the new value afterwards.
        if (Beldelin.getLocation().contains("tw-fg"))
        {
            buttonColor = "#ff6600";
        }
        // Radius 2dp, no stroke, solid fill in buttonColor.
        button.setBackgroundDrawable(createRoundedBackground(dip2px(2), 0, 0, Color.parseColor(buttonColor)));
        // Press feedback: a gray fill while down, then buttonColor again on ACTION_UP, read from
        // the field at that moment.
        button.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        button.setBackgroundDrawable(createRoundedBackground(dip2px(2), 0, 0, Color.parseColor("#949494")));
                        break;
                    case MotionEvent.ACTION_UP:
                        button.setBackgroundDrawable(createRoundedBackground(dip2px(2), 0, 0, Color.parseColor(buttonColor)));
                        break;
                }
                return false; //返回false时事件继续传递，点击监听仍会生效
            }
        });
        rootLayout.addView(button);
        return rootLayout;
    }

    /**
     * button 提取了，以供添加监听器进行调用
     *
     * @param _text
     * @param color
     */
    public TextView createButton(String _text, int color)
    {
        // Text-only button with 8dp vertical padding; background, tag and listeners are left to
        // the caller.
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(color);
        textView.setTextSize(0, dip2px(20));
        textView.setPadding(0, dip2px(8), 0, dip2px(8));
        textView.setText(_text);
        return textView;
    }

    /**
     * 创建底部双按钮布局
     */

    public LinearLayout createDoubleBtnsLayout(String _text1, String _text2)
    {
        // Same tw-fg switch as in createSingleBtnLayout, applied to the three colours of the
        // two-button row.
        if (Beldelin.getLocation().contains("tw-fg"))
        {
            leftButtonColor = "#66cc33";
            rightButtonColor = "#669999";
            leftButtonTextColor = "#669999";
        }

        //创建布局
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setPadding(dip2px(1), 0, dip2px(1), 0);

        //创建left button布局
        final TextView button1 = createWideButton();
        button1.setTextColor(Color.parseColor(leftButtonTextColor));
        // The left button is outlined: a 2dp stroke in leftButtonColor over a transparent fill,
        // with text in leftButtonTextColor.
        button1.setBackgroundDrawable(createRoundedBackground(dip2px(2), dip2px(2), Color.parseColor(leftButtonColor), 0));
        button1.setTag(BUTTON1_TAG);
        button1.setText(_text1);
        button1.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    // While pressed it becomes a filled gray button with white text; ACTION_UP
                    // restores the outlined look.
                    case MotionEvent.ACTION_DOWN:
                        button1.setTextColor(Color.WHITE);
                        button1.setBackgroundDrawable(createRoundedBackground(dip2px(2), 0, 0, Color.parseColor("#949494")));
                        break;
                    case MotionEvent.ACTION_UP:
                        button1.setTextColor(Color.parseColor(leftButtonTextColor));
                        button1.setBackgroundDrawable(createRoundedBackground(dip2px(2), dip2px(2), Color.parseColor(leftButtonColor), 0));
                        break;
                }
                return false;//返回false时事件继续传递，点击监听仍会生效
            }
        });
        // button1 keeps its 130dp width from createWideButton and default params; button2 then
        // takes the remaining width via weight 1 after a 10dp gap.
        rootLayout.addView(button1);

        //创建 right button,布局
        LayoutParams button2Param = new LayoutParams(-1, -2, 1.0f);
        button2Param.setMargins(dip2px(10), 0, 0, 0);
        final TextView button2 = createWideButton();
        button2.setLayoutParams(button2Param);
        button2.setTextColor(Color.WHITE);
        // The right button is filled with rightButtonColor and has white text.
        button2.setBackgroundDrawable(createRoundedBackground(dip2px(2), 0, 0, Color.parseColor(rightButtonColor)));
        button2.setTag(BUTTON2_TAG);
        button2.setText(_text2);
        button2.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        button2.setBackgroundDrawable(createRoundedBackground(dip2px(2), 0, 0, Color.parseColor("#949494")));
                        break;
                    case MotionEvent.ACTION_UP:
                        button2.setBackgroundDrawable(createRoundedBackground(dip2px(2), 0, 0, Color.parseColor(rightButtonColor)));
                        break;
                }
                return false; //返回false时事件继续传递，点击监听仍会生效
            }
        });
        rootLayout.addView(button2);
        return rootLayout;
    }


    /**
     * 创建手机号码输入布局 +发送验证码按钮
     *
     * @param _text
     */

    public LinearLayout createMobileCodeLayout(String _text, String _hint, String _btn)
    {
        //外层总布局
        LinearLayout.LayoutParams rootParam = new LayoutParams(-1, -2, 1.0f);
        // Row for a phone number with a send-code button: label, number field, then a TextView
        // acting as the button, all tagged like the other rows.
        rootParam.setMargins(dip2px(0), dip2px(5), dip2px(0), dip2px(5));
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setBackgroundDrawable(createRoundedBackground(0, 1, Color.GRAY, 0));
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setLayoutParams(rootParam);

        int leftPadding = 10;
        int rightPadding = 5;
        //内边距
        rootLayout.setPadding(dip2px(leftPadding), 0, dip2px(rightPadding), 0);

        //左侧说明textView
        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(-2, -1));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor("#537fa8"));
        textView.setTextSize(0, dip2px(20));
        textView.setTag(TEXTVIEW_TAG);

        textView.setText(_text);
        rootLayout.addView(textView);

        //数字编辑框
        LinearLayout.LayoutParams editParam = new LayoutParams(-1, -2, 1.0f);
        editParam.setMargins(0, 0, 0, 0);

        EditText editText = new EditText(context);
        editText.setHint(_hint);
        editText.setLayoutParams(editParam);
        editText.setPadding(dip2px(4), dip2px(9), 0, dip2px(9));
        editText.setBackgroundDrawable(null);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Digits only, at most 8 characters; the LengthFilter drops any extra characters typed.
        editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        editText.setSingleLine();
        editText.setTextColor(Color.BLACK);
        editText.clearFocus();
        editText.setTag(EDITTEXT_TAG);
        rootLayout.addView(editText);

        TextView button = new TextView(context);
        button.setTag(BUTTON_TAG);
        rootLayout.addView(button);
        button.setTextColor(Color.parseColor("#5d86b2"));
        button.setTextSize(0, dip2px(14));
        // A 1dp light gray stroke over a translucent light fill.
        button.setBackgroundDrawable(createRoundedBackground(dip2px(1), dip2px(1), Color.LTGRAY, Color.parseColor("#30D8D8D8")));
        button.setPadding(dip2px(2), dip2px(5), dip2px(2), dip2px(5));
        button.setGravity(Gravity.CENTER);
        // A fixed 90dp width keeps the button the same size whatever its text.
        button.setWidth(dip2px(90));
        button.setText(_btn);

        return rootLayout;
    }

    //Layout的扩展，  用户协议的部分

    /**
     * 阅读确认状态回调：勾选且倒计时结束后才可点击
     */
    public interface StateChangeLintener{
        void onStateChanged(boolean canClick);
    }
    /**
     * Row of a checkbox, the read notice text and a 10-second countdown; listener must be non-null
     * and receives canClick each time either state changes.
     */
    public LinearLayout createReadLayout(final StateChangeLintener listener)
    {

        LinearLayout rootLayout = new LinearLayout(context);
        CheckBox checkBox = new CheckBox(context);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                readChecked = isChecked;

                listener.onStateChanged(readChecked && readConfirmed);
            }
        });
        // Setting the box after attaching the listener fires it once, since a new CheckBox starts
        // unchecked: readChecked becomes true and, on a new instance, the listener receives false
        // because readConfirmed is still false.
        checkBox.setChecked(true);
        checkBox.setScaleX(0.8f);
        checkBox.setScaleY(0.8f);

        rootLayout.addView(checkBox);

        rootLayout.addView(ViewUtil.getTextView(context, lang.readed(), "#000000", 15));
        // After ten seconds readConfirmed turns true; if the box is still checked the listener
        // then receives true, otherwise it stays false until the box is ticked again.
        rootLayout.addView(crateCountDownTV(10, new CountFinishedListener()
        {
            @Override
            public void onCountFinish()
            {
                readConfirmed = true;
                listener.onStateChanged(readChecked && readConfirmed);
            }
        }));
        return rootLayout;
    }

    public LinearLayout createNoticeView(String _text, int _margin)
    {
        // Vertical block of a 1dp gray divider above centred message text; _margin is the gap
        // above the divider in dp, with a fixed 15dp below it.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        View line = new View(context);

        LinearLayout.LayoutParams lineParams = new LayoutParams(-1, -2, 1.0f);
        lineParams.setMargins(0, dip2px(_margin), 0, dip2px(15));
        // Setting the height after construction replaces the WRAP_CONTENT height, leaving a 1dp
        // line.
        lineParams.height = dip2px(1);
        line.setLayoutParams(lineParams);
        line.setBackgroundColor(Color.LTGRAY);
        linearLayout.addView(line);

        TextView textView = new TextView(context);
        textView.setTextColor(Color.parseColor("#DC6D6D"));
        textView.setText(_text);
        textView.setGravity(Gravity.CENTER);
        linearLayout.addView(textView);

        return linearLayout;
    }

    /**
     * 双按钮布局中button的显示
     */
    private TextView createWideButton()
    {
        // Sets a 130dp width for each button of the two-button row.
        TextView button = new TextView(context);
        button.setTextSize(0, dip2px(20));
        button.setPadding(0, dip2px(8), 0, dip2px(8));
        button.setGravity(Gravity.CENTER);
        button.setWidth(dip2px(130));
        return button;
    }

    /**
     * Radius and strokeWidth are in pixels and are skipped when 0 or negative; fillColor 0 gives a
     * transparent fill. E.g. (0, 1, GRAY, 0) is a square 1px gray outline, and (dip2px(2), 0, 0,
     * c) is a rounded solid block.
     */
    private static GradientDrawable createRoundedBackground(int radius, int strokeWidth, int strokeColor, int fillColor)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        if (radius > 0)
        {
            drawable.setCornerRadius(radius);
        }
        if (strokeWidth > 0)
        {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * Rounds dp to the nearest pixel: at density 1.5, 25dp gives 25*1.5+0.5 = 38.0, cast to 38; at
     * density 2, 9dp gives 18.5, cast to 18.
     */
    public int dip2px(int dpValue)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue* scale + 0.5f);
    }

}
