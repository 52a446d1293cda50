/*
 * Draws a set of sampled curves stacked in horizontal rows over a graph-paper background, in one
 * of two modes. In the static mode, onDraw reads a window of samples starting at startTime from
 * each visible curve, thins them per pixel and draws them, with markers, title, footer and a
 * scroll bar. In the monitoring mode, each OnData callback runs DoTicks, which adds the newly
 * arrived samples to an off-screen bitmap strip by strip; onDraw then only copies that bitmap.
 * Both modes take their grid from one background bitmap built by recreateBackgroundBuffer, which
 * needs a non-empty curveArea, so buffers appear only after onSizeChanged. Touches go to a
 * GestureDetector and a two-finger tracker: drags and flings move startTime and verticalShift
 * through doScroll, pinches change curvesPerPage, and Scroller animations replayed in
 * computeScroll snap the rows to page boundaries. setCurves must come before monitoring, drawing
 * with data or scrolling, because all of these read the curve set.
 */
package ru.caltano.curves;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Класс для отображения и построчного вывода кривых.
 */
public class CurveViewer extends View implements CurveSet.IncomingDataListener{
    /**с включенным мониторингом отрисовка переносится в область мониторингового буфера.*/
    private Rect monitoringArea;
    /**буфер для отображения принимаемых данных*/
    private Canvas monitoringBuffer;
    /**Buffer bitmap*/
    private Bitmap monitoringBufferBitmap;

    /**
     * Horizontal write position in the monitoring buffer, in pixels. It starts at leftSpacer,
     * grows by dx in each DoTicks call, and goes back to leftSpacer when it reaches the right
     * edge, so each sweep writes over the last one.
     */
    private float monitoringX;

    /**
     * These defaults are replaced in initView by the display density converted to pixels per
     * centimetre.
     */
    private float pointsPerCmX = 45;
    private float pointsPerCmY = 45;
    /**
     * When set, onDraw only copies the monitoring buffer, and OnData runs DoTicks.
     */
    private boolean monitoring;
    private boolean recording;
    /**перо для рисования кривых*/
    private Paint curvePen;
    /**
     * Stroke width for curvePen; drawLines uses it as the line thickness whatever the paint style
     * is.
     */
    private float curvePenWidth = 2f;
    /**объект для отображения текстовых меток */
    private Paint textPen;
    /**перо для рамок вокруг текстовых меток*/
    private Paint textBoxesPen;
    private Typeface textTypeface = Typeface.SERIF;
    /**
     * Fill colour of the rounded boxes drawn behind curve names when enableTextboxes is set.
     */
    private int textBoxesColor = Color.rgb(51, 59, 66);
    private boolean enableTextboxes = false;
    /**
     * When set, the scroll indicator is drawn with the scroll_indicator nine-patch resource
     * instead of a flat rectangle in linePaint.
     */
    private boolean drawNinePatchScrollBar = false;
    private boolean drawScrollBar = true;
    /**заголовок поля просмотра*/
    private String title = "";
    /**подпись внизу поля просмотра*/
    private String footer = "";

    /**определяет количество кривых на одном экране*/
    private int curvesPerPage = 5;
    /**прямоугольник, занимаемый полем просмотра кривых*/
    private Rect curveArea;
    /**флаг, показывающий, устанавливали ли мы ручную смену количества кривых на странице*/
    private boolean curvesPerPageChanged = false;
    /**Масштаб по X и Y*/
    private float xScale;
    /**
     * A sample value v is drawn v * yScale * pointsPerCmY pixels from its row's isoline, so yScale
     * is centimetres per unit. Time is drawn at xScale * pointsPerCmX / 10 pixels per second, so
     * xScale is millimetres per second: with xScale 25 and 63 px/cm that is 157.5 px/s.
     */
    private float yScale;
    /**цвет миллиметровой бумаги*/
    private int graphPaperColor = Color.rgb(255, 255, 160);
    /**задает цвет линий на миллиметровке в окне просмотра кривых*/
    private int graphPaperLinesColor = Color.rgb(192, 192, 192);
    /**номер первой кривой, отображаемой при мониторинге*/
    private int firstMonitoredCurve = 0;
    /** остаток вертикального сдвига в пределах одной кривой (вычисляется в DoTicks)*/
    private int monitoringSubShift = 0;
    /** запоминает последний сдвиг кривой, чтобы делать полную отрисовку при его изменении*/
    private int prevCurveShift = 0;
    /**Объект для описания прямоугольника (чтобы не создавать его каждый раз)*/
    private Rect textSize = new Rect();
    /**
     * Only left and top are used, as the x and baseline y of a curve name.
     */
    private Rect textRect = new Rect();
    /**
     * Starting colour of textPen, markerPen and markerNamePen; setMarkerColor later updates
     * textPen and markerPen.
     */
    private int markerColor = Color.RED;

    /**
     * When set, onDraw writes each marker's name at the top of its vertical line.
     */
    private boolean drawMarkerNames;
    /**время начала кривых, сек*/
    private double startTime;
    /**Bitmap с нарисованным фоном*/
    private Bitmap backgrBufferBitmap;
    /**текущий список точек для рисования*/
    private ArrayList<PointF> drawPts;
    /**перо для меток*/
    private Paint markerPen;
    /**Объект для рисования названия метки*/
    private Paint markerNamePen;
    /**сдвиг в пикселах от верхней границы*/
    private int verticalShift = 0;
    /**набор отображаемых кривых*/
    private CurveSet cs;
    /**
     * When set, this object draws each curve's name in both modes in place of the built-in label
     * and box.
     */
    private CurveTitleDrawer curveTitleDrawer;
    /**
     * When set, the static mode subtracts the mean of the visible samples from each curve before
     * drawing it.
     */
    private boolean removeCurveOffset;
    /**Буфер под кривую, чтобы не отжирать каждый раз память*/
    private float[] curveBuffer;
    /**
     * Called once per static frame and once per monitoring tick, before any curve is drawn, with a
     * helper describing row positions.
     */
    private BeforeCurvesDrawer beforeCurvesDrawer;
    /**номер первой отображаемой кривой*/
    private int firstCurveOnPage;
    /**
     * When set, DrawBackground hands the whole background to this object and skips the graph
     * paper.
     */
    private BackgroundDrawer backgroundDrawer;
    /**временные rect'ы для отрисовки (чтобы не создавать их в onDraw)*/
    private Rect tempDrawSrcRect = new Rect();
    /**
     * Reused as source and destination rectangles for the four background pieces and for the
     * monitoring copy in onDraw.
     */
    private Rect tempDrawDstRect = new Rect();
    /**определяет отступ слева под прорисовку кривой*/
    private int leftSpacer = 0;

    /*************************************************
     *      Функции прокрутки кривых по экрану
     **/
    /**определяет, может ли пользователь инерционно перемещать/листать кривые вручную*/
    private boolean enableFlingScrolling = true;

    public float getCurvePenWidth() {
        return curvePenWidth;
    }

    /**
     * The pen is updated at once, so the next frame uses the new width; monitoring lines that are
     * already drawn keep their old width.
     */
    public void setCurvePenWidth(float curvePenWidth) {
        this.curvePenWidth = curvePenWidth;
        curvePen.setStrokeWidth(curvePenWidth);
        invalidate();
    }

    public void setCurvePenColor(int color){
        curvePen.setColor(color);
        invalidate();
    }

    public Typeface getTextTypeface() {
        return textTypeface;
    }

    public void setTextTypeface(Typeface textTypeface) {
        this.textTypeface = textTypeface;
        textPen.setTypeface(textTypeface);
        invalidate();
    }

    /**
     * Affects curve names, the title and the footer, which are all drawn with textPen; marker
     * names use markerNamePen and keep their own size.
     */
    public void setTextSize(float size){
        textPen.setTextSize(size);
        invalidate();
    }

    public int getTextBoxesColor() {
        return textBoxesColor;
    }

    public void setTextBoxesColor(int textBoxesColor) {
        this.textBoxesColor = textBoxesColor;
        textBoxesPen.setColor(textBoxesColor);
        invalidate();
    }

    public boolean isEnableTextboxes() {
        return enableTextboxes;
    }

    public void setEnableTextboxes(boolean enableTextboxes) {
        this.enableTextboxes = enableTextboxes;
        invalidate();
    }

    public boolean isDrawNinePatchScrollBar() {
        return drawNinePatchScrollBar;
    }

    public void setDrawNinePatchScrollBar(boolean value){
        this.drawNinePatchScrollBar = value;
        invalidate();
    }

    public void setDrawScrollBar(boolean drawScrollBar) {
        this.drawScrollBar = drawScrollBar;
        invalidate();
    }

    public boolean isDrawScrollBar(){return drawScrollBar;}

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public String getTitle(){return title;}

    public void setFooter(String footer){
        this.footer = footer;
        invalidate();
    }

    public String getFooter() {
        return footer;
    }

    /**
     * Выполняет инициализацию перьев и внутренних полей объекта
     */
    private void initView() {
        // The view has no size yet during construction, so this rectangle is normally empty here;
        // onSizeChanged fills it through ChangeSize.
        curveArea = new Rect();
        getDrawingRect(curveArea);

        pointsPerCmX = 45;
        pointsPerCmY = 45;

        DisplayMetrics dm = new DisplayMetrics();
        // The layout editor preview has no real display to query, so a fixed 160 dpi is used
        // there.
        if (isInEditMode()){
            dm.xdpi = 160;
            dm.ydpi = 160;
        }
        else {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
        }

        // Converts dots per inch to pixels per centimetre: 160 dpi gives 160 / 2.54 ≈ 63 px/cm.
        pointsPerCmX = dm.xdpi / 2.54f;
        pointsPerCmY = dm.ydpi / 2.54f;

        monitoring = false;
        //если программа работает в режиме UI-потока
        if (Looper.myLooper() == Looper.getMainLooper()){
            gestureListener = new CurveViewGestureListener();
            gestureDetector = new GestureDetector(getContext(), gestureListener);
        }

        // This Scroller drives both flings and page-alignment animations; computeScroll reads its
        // positions each frame.
        mScroller = new Scroller(this.getContext());

        curvePen = new Paint();
        curvePen.setStyle(Paint.Style.FILL);
        curvePen.setColor(Color.BLACK);
        curvePen.setStrokeWidth(this.curvePenWidth);

        textPen = new Paint();
        textPen.setColor(markerColor);
        textPen.setStrokeWidth(0);
        textPen.setStyle(Paint.Style.FILL);
        // Text height of one third of a centimetre, about 3.3 mm on screen.
        textPen.setTextSize(pointsPerCmY / 3);
        textPen.setTypeface(textTypeface);
        textPen.setAntiAlias(true);

        textBoxesPen = new Paint();
        textBoxesPen.setColor(textBoxesColor);
        textBoxesPen.setStyle(Paint.Style.FILL);

        markerPen = new Paint();
        markerPen.setStyle(Paint.Style.FILL);
        markerPen.setStrokeWidth(1);
        markerPen.setColor(markerColor);

        markerNamePen = new Paint();
        markerNamePen.setColor(markerColor);
        markerNamePen.setStrokeWidth(0);
        markerNamePen.setStyle(Paint.Style.FILL);
        // Right alignment makes each marker name end at the marker line's x.
        markerNamePen.setTextAlign(Paint.Align.RIGHT);

        // Paint for the flat scroll indicator; getScrollIndicatorPaint exposes it so callers can
        // restyle it.
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.RED);
    }

    public CurveViewer(Context context) {
        super(context);
        initView();
    }

    public CurveViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public CurveViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public Paint getScrollIndicatorPaint(){return linePaint;}
    /**
     * Получает количество кривых на экране.
     */
    public int getCurvesPerPage() {
        return curvesPerPage;
    }

    /**
     * Устанавливает количество кривых на экране.
     * @param curvesPerPage - количество кривых на экране.
     */
    public void setCurvesPerPage(int curvesPerPage) {
        // Only triggers a redraw: curvesPerPageChanged stays as it is and the background and
        // monitoring buffers are not rebuilt here.
        this.curvesPerPage = curvesPerPage;
        Rearrange();
    }

    /**
     * Получить номер первой кривой на экране.
     */
    public int getFirstCurveOnPage() {
        return firstCurveOnPage;
    }

    /**
     * Устанавливает номер первой кривой на экране.
     *
     * @param firstCurveOnPage - номер первой кривой на экране.
     */
    public void setFirstCurveOnPage(int firstCurveOnPage) {
        // Moves the page and restarts the monitoring sweep at the left edge. In monitoring mode,
        // each curve from the new first one onward is marked as drawn up to its current length, so
        // only data that arrives later is plotted. This needs the monitoringPos array that
        // setMonitoring(true) allocates. The value firstCurveOnPage - 1 is what DoTicks computes
        // in the scrolling modes when verticalShift is 0.
        this.firstCurveOnPage = firstCurveOnPage;
        resetMonitoringX();
        if (monitoring){
            //устанавливаем позицию с конца кривых на экране
            firstMonitoredCurve = firstCurveOnPage - 1;
            for (int i = firstCurveOnPage; (i < cs.getCount()) && (curvesPerPage > 0); i++) {
                monitoringPos[i] = cs.getCurve(i).getLength();
            }
        } else {
            invalidate();
        }
    }

    /**
     * Создает объект мониторингового буфера, если он еще не создан.
     */
    private void checkMonitoringBuffer() {
        // Builds the buffer lazily and only when it is null; a view with no size yet leaves it
        // null, and later calls try again.
        if (monitoringBuffer == null) {
            getDrawingRect(curveArea);
            if (curveArea.isEmpty()) return;
            monitoringArea = new Rect();
            monitoringArea.set(curveArea);
            // In the scrolling modes the buffer gets one extra row above and one below. With a
            // height of 500 and 5 curves the row is 100: inset gives (0, -100, w, 600), and offset
            // moves it to (0, 0, w, 700). This matches the 700 px background that
            // recreateBackgroundBuffer makes for the same case.
            if (enablePageSwipe || enableVerticalScroll) {
                //при прокрутке область расширяется на одну кривую сверху и снизу
                monitoringArea.inset(0, -curveArea.height() / curvesPerPage);
                monitoringArea.offset(0, (curveArea.height() / curvesPerPage));
            }
            // ARGB_8888 uses 4 bytes per pixel, so a 1000 x 700 buffer takes about 2.8 MB.
            monitoringBufferBitmap = Bitmap.createBitmap(monitoringArea.width(), monitoringArea.height(), Bitmap.Config.ARGB_8888);
            monitoringBuffer = new Canvas(monitoringBufferBitmap);
            //разбиваем холст на клеточки
            DrawBackground(monitoringBuffer, monitoringArea);
        }
    }

    /**
     * Получить значение, включен ли режим мониторинга.
     */
    public boolean getMonitoring() {
        return monitoring;
    }

    /**
     * Включает или выключает режим мониторинга (отображения поступающих данных).
     *
     * @param value true - включить мониторинг, false - выключить
     */
    public synchronized void setMonitoring(boolean value) {
        // Synchronized with DoTicks and onDraw so buffers are not swapped while a tick or a frame
        // uses them. Turning monitoring on rebuilds both bitmaps and allocates the per-curve
        // position and last-point arrays, sized by the current curve count, so setCurves must
        // already have been called. With all positions at 0, the first tick draws each curve from
        // sample 0.
        if (value != monitoring) {
            monitoring = value;
            if (monitoring) {
                monitoringBuffer = null;
                checkMonitoringBuffer();
                recreateBackgroundBuffer();
                monitoringPos = new int[cs.getCount()];
                lastPoints = new PointF[cs.getCount()];
                resetMonitoringX();
            }
            else {
                // Refreshes the drawing area and drops the monitoring bitmap, so the static onDraw
                // path takes over on the next frame.
                getDrawingRect(curveArea);
                monitoringBuffer = null;
            }
        }
    }

    /**
     * Получить значение, ведется ли Запись получаемых данных в файл.
     */
    public boolean getRecording() {
        return recording;
    }

    /**
     * Устанавливет значение, будет ли Запись данных в файл.
     *
     * @param value значение, ведется ли Запись данных в файл
     */
    public void setRecording(boolean value) {
        recording = value;
    }

    /**
     * Получить коэффициент учета масштаба по X
     */
    public float getXScale() {
        return xScale;
    }

    /**
     * Устанавливает коэффициент учета масштаба по X
     * @param value коэффициент учета масштаба по X
     */
    public void setXScale(float value) {
        xScale = value;
        invalidate();
    }

    /**
     * Получает коэффициент учета масштаба по Y
     */
    public float getYScale() {
        return yScale;
    }

    /**
     * Устанавливает коэффициент учета масштаба по Y
     * @param value коэффициент учета масштаба по Y
     */
    public void setYScale(float value) {
        yScale = value;
        invalidate();
    }

    /**
     * Получает количество точек на сантиметр по X
     */
    public float getPointsPerCmX() {
        return pointsPerCmX;
    }

    /**
     * Устанавливает количество точек на сантиметр по X
     *
     * @param value количество точек на сантиметр по X
     */
    public void setPointsPerCmX(float value) {
        // Stores the value without redrawing or rebuilding the grid; the grid spacing follows only
        // after ChangeSize, for example through invalidateBackground.
        pointsPerCmX = value;
    }

    /**
     * Получает количество точек на сантиметр по Y
     */
    public float getPointsPerCmY() {
        return pointsPerCmY;
    }

    /**
     * Устанавливает количество точек на сантиметр по Y
     *
     * @param value количество точек на сантиметр по Y
     */
    public void setPointsPerCmY(float value) {
        pointsPerCmY = value;
    }

    /**
     * Получает время начала кривых.
     */
    public double getStartTime() {
        return startTime;
    }

    /**
     * Устанавливает время начала кривых
     * @param value время начала кривых
     */
    public void setStartTime(double value) {
        startTime = value;
        invalidate();
    }

    /**
     * Получение набора кривых.
     */
    public CurveSet getCurves() {
        return cs;
    }

    /**
     * Установ нового набора кривых.
     * @param value новый набор кривых.
     */
    public void setCurves(CurveSet value) {
        // Registers this view as the set's data listener so OnData fires. It resets the page and
        // start time and clears the monitoring flag directly, without touching the buffers; a
        // later setMonitoring(true) then sees a change and rebuilds everything.
        cs = value;
        if(cs!=null)
            cs.incomingDataListener = this;
        firstCurveOnPage = 0;
        startTime = 0;
        monitoring = false;
        Rearrange();
    }

    /**
     * The sample count is not used, because DoTicks works out from each curve's stored position
     * how much is new. DoTicks ends with postInvalidate, which may be called from a thread other
     * than the UI thread.
     */
    public void OnData(CurveSet curveSet, int count) {
        if (monitoring)
            DoTicks();
    }

    /**
     * Переупорядочиваем кривые на поле просмотра
     */
    private void Rearrange() {
        // Only schedules a redraw; the layout follows from curvesPerPage and firstCurveOnPage in
        // onDraw.
        invalidate();
    }

    /**
     * Получает цвет миллиметровой бумаги
     */
    public int getGraphPaperColor() {
        return graphPaperColor;
    }

    /**
     * Устанавливает цвет миллиметровой бумаги
     *
     * @param value цвет миллиметровой бумаги
     */
    public void setGraphPaperColor(int value) {
        // ChangeSize rebuilds the background bitmap in the new colour and drops the monitoring
        // buffer; the screen shows the change from the next frame on.
        graphPaperColor = value;
        ChangeSize();
    }

    /**
     * Получить цвет линий на миллиметровке
     */
    public int getGraphPaperLinesColor() {
        return graphPaperLinesColor;
    }

    /**
     * Задает цвет линий на миллиметровке
     *
     * @param value цвет линий на миллиметровке
     */
    public void setGraphPaperLinesColor(int value) {
        graphPaperLinesColor = value;
        ChangeSize();
    }

    /**
     * Принудительно обновляет фон окна просмотра кривых
     */
    public void invalidateBackground() {
        ChangeSize();
    }

    public void setBackgroundDrawer(BackgroundDrawer backgroundDrawer) {
        this.backgroundDrawer = backgroundDrawer;
    }

    /**
     * Draws with coordinates starting at 0 and only area's width and height, so callers pass
     * canvases whose origin is the area's corner. Heavy dashed lines are drawn every half
     * centimetre in both directions, and dash-dot vertical lines every millimetre between them.
     */
    private void DrawBackground(Canvas canvas, Rect area) {
        if (backgroundDrawer != null){
            backgroundDrawer.drawBackground(canvas, area);
            return;
        }
        //заливаем холст цветом миллиметровки
        Paint backPen = new Paint();
        backPen.setColor(graphPaperColor);
        backPen.setStyle(Paint.Style.FILL);
        canvas.drawRect(area, backPen);
        // With 63 px/cm, one millimetre is 6.3 px, and dashes and line width are a quarter of
        // that, about 1.6 px.
        float pointsPerMm = pointsPerCmX / 10f;
        float dottedLineWidth = pointsPerMm / 4;
        float dottedLineWidthY = pointsPerCmY / 10f / 4;

        backPen = new Paint();
        backPen.setAntiAlias(true);
        backPen.setStyle(Paint.Style.STROKE);
        backPen.setColor(graphPaperLinesColor);
        backPen.setPathEffect(new DashPathEffect(new float [] {dottedLineWidth, dottedLineWidth}, dottedLineWidth / 2));
        backPen.setStrokeWidth(dottedLineWidth);
        float spaceBetweenHeavyLinesY = pointsPerCmY / 2;
        float spaceBetweenHeavyLinesX = pointsPerCmX / 2;
        float ptsL[] = new float[4];
        //рисуем тяжелые линии по Y
        for (int i = 0; i <= area.width() / spaceBetweenHeavyLinesX; i++){
            ptsL[0] = Math.round(i * spaceBetweenHeavyLinesX); ptsL[1] = 0;
            ptsL[2] = Math.round(i * spaceBetweenHeavyLinesX); ptsL[3] = area.height();
            canvas.drawLines(ptsL, 0, 4, backPen);
        }
        //рисуем тяжелые линии по X
        backPen.setPathEffect(new DashPathEffect(new float [] {dottedLineWidthY, dottedLineWidthY}, dottedLineWidthY / 2));
        backPen.setStrokeWidth(dottedLineWidthY);
        for (int j = 0; j <= area.height() / spaceBetweenHeavyLinesY; j++) {
            ptsL[0] = 0; ptsL[1] = Math.round(j * spaceBetweenHeavyLinesY);
            ptsL[2] = area.width(); ptsL[3] = Math.round(j * spaceBetweenHeavyLinesY);
            canvas.drawLines(ptsL, 0, 4, backPen);
        }

        // The pattern is four dashes followed by gaps of 3, 3, 3 and 7 dash widths, which repeats
        // every 20 dash widths; the phase shifts it by 16 dash widths.
        backPen.setPathEffect(new DashPathEffect(new float[] {dottedLineWidth, 3f * dottedLineWidth, dottedLineWidth, 3f * dottedLineWidth, dottedLineWidth, 3f * dottedLineWidth, dottedLineWidth, 7f * dottedLineWidth}, dottedLineWidth * 16));
        //рисуем штрихпунктирные линии
        float spaceBetweenDashDotLines = spaceBetweenHeavyLinesX / 5f;
        for (int i = 0; i <= area.width() / spaceBetweenDashDotLines; i++) {
            // Every fifth millimetre line falls on a heavy line already drawn, so it is skipped.
            if (i % 5 != 0) {
                ptsL[0] = Math.round(i * spaceBetweenDashDotLines); ptsL[1] = 0;
                ptsL[2] = Math.round(i * spaceBetweenDashDotLines); ptsL[3] = area.height();
                canvas.drawLines(ptsL, 0, 4, backPen);
            }
        }

    }

    /**
     * Сбрасывает позиции мониторинга всех кривых.
     */
    public void ResetMonitoring() {
        // Makes the next DoTicks read every curve again from sample 0; monitoringPos exists only
        // after setMonitoring(true).
        Arrays.fill(monitoringPos, 0);
    }

    /**
     * Last point drawn for each curve index, kept so the next tick's first segment starts where
     * the previous one ended; null means there is nothing to join to.
     */
    private PointF[] lastPoints;
    /**
     * For each curve, the buffer position up to which its samples have been drawn; DoTicks reads
     * from here to the curve's current length.
     */
    private int[] monitoringPos;
    /**
     * Returns early when the view has no background bitmap yet. Each tick finds the longest
     * stretch of new data among the visible curves, erases a strip of the buffer ahead of
     * monitoringX, draws each curve's new samples into it, advances monitoringX and posts a
     * redraw. Synchronized with onDraw so the buffer is not copied while half drawn.
     */
    private synchronized void DoTicks(){
        if (backgrBufferBitmap == null) return;
        checkMonitoringBuffer();
        // Integer division, so any leftover pixels below the last row belong to no row.
        int curveRowHeight = curveArea.height() / curvesPerPage;
        int maxCountOfVisibleCurves = curvesPerPage;
        int curveShift = 0;
        int prevFirstCurve = firstMonitoredCurve;
        if (enablePageSwipe || enableVerticalScroll || curvesPerPageChanged) {
            // With a row of 100 px, verticalShift 250 and firstCurveOnPage 4, the sub-shift is 50
            // and the first monitored curve is 4 - 2 - 1 = 1. The -1 accounts for the extra row
            // kept above the screen.
            monitoringSubShift = verticalShift % curveRowHeight;
            firstMonitoredCurve = firstCurveOnPage - verticalShift / curveRowHeight - 1;

            // When the shift would reach above curve 0, the first monitored curve is clamped to 0
            // and the empty rows are counted in curveShift, which pushes the isolines down. With
            // row 100, verticalShift 250 and firstCurveOnPage 1, the value is 1 - 2 - 1 = -2, so
            // curveShift is 2.
            if (firstMonitoredCurve < 0){
                curveShift = -firstMonitoredCurve;
                firstMonitoredCurve = 0;
            }
            // Once the rows move, everything already drawn sits at old positions, so the whole
            // buffer is repainted from the background and the joining points are dropped;
            // otherwise each new segment would start from a point in a different row.
            if ((prevCurveShift != curveShift) || (prevFirstCurve != firstMonitoredCurve) || curvesPerPageChanged){ //есть сдвиг кривой
                //копируем фоновую картинку в буфер
                monitoringBuffer.drawBitmap(backgrBufferBitmap, monitoringArea, monitoringArea, null);
                Arrays.fill(lastPoints, null);
                prevCurveShift = curveShift;
                curvesPerPageChanged = false;
            }
            // Two extra curves fill the rows kept above and below the visible area.
            maxCountOfVisibleCurves = curvesPerPage + 2;
        } else {
            // Without vertical scrolling the buffer maps directly onto the screen rows, starting
            // at the page's first curve.
            firstMonitoredCurve = firstCurveOnPage;
        }
        int curveIsoline;
        //определяем наибольшую длительность новых данных по всем кривым
        int k = 0;
        float curveSec = 0;
        float maxSec = 0;
        // The loop visits at most maxCountOfVisibleCurves curves and stops at the end of the set.
        for (int idx = firstMonitoredCurve; (idx < cs.getCount()) && (k < maxCountOfVisibleCurves); k++,idx++) {
            BaseCurve curve = cs.getCurve(idx);
            // A current length below the stored position means the curve's ring buffer has
            // wrapped: with a buffer of 1000, position 900 and length 100 there are 100 + 100 =
            // 200 new samples, which is 2 s at 100 Hz.
            if (curve.getLength() < monitoringPos[idx])
                curveSec = (curve.getBufferLength() - monitoringPos[idx] + curve.getLength()) / curve.getFrequency();
            else
                curveSec = (curve.getLength() - monitoringPos[idx]) / curve.getFrequency();
            if (curveSec > maxSec) maxSec = curveSec;
        }
        // Seconds become pixels at xScale * pointsPerCmX / 10 px/s, capped so the sweep never runs
        // past the buffer's right edge.
        float dx = maxSec * (xScale * pointsPerCmX / 10);
        dx = Math.min(dx, monitoringArea.width() - monitoringX);
        // A zero width means there is no new data, or the sweep is already at the edge, so nothing
        // is drawn and no redraw is posted.
        if (dx == 0) return;
        // The width erased ahead of drawing uses curveSec from the last curve the loop visited,
        // plus a 10 px margin, capped at the right edge like dx.
        float clearedWidth = (xScale * pointsPerCmX / 10) * curveSec + 10;
        clearedWidth = Math.min(clearedWidth, monitoringArea.width() - monitoringX);
        //формируем прямоугольник обновляемой области
        final Rect src = new Rect(Math.round(monitoringX), 0, Math.round(monitoringX + clearedWidth), monitoringArea.bottom);
        RectF dst = new RectF(Math.round(monitoringX), 0, Math.round(monitoringX + clearedWidth), monitoringArea.bottom);
        //затираем обновляемую область фоном
        monitoringBuffer.drawBitmap(backgrBufferBitmap, src, dst, null);
        int firstCurve = firstMonitoredCurve;
        // Centre of the first used row after curveShift empty rows: with row 100 and curveShift 2
        // it is 250, and with no shift it is 50. In the scrolling modes the buffer's first row
        // lies above the screen, and onDraw skips it.
        int firstCurveIsoline = curveShift * curveRowHeight + curveRowHeight / 2;

        // Helper passed to beforeCurvesDrawer: the area is the whole buffer, the monitoring area
        // is only the strip being redrawn, and isolines follow the rows worked out above.
        CurvesDrawerHelper helper = new CurvesDrawerHelper(){

            @Override
            public Rect getMonitoringArea() {
                return src;
            }

            @Override
            public Rect getCurvesArea() {
                //для мониторного отображения нужно отображать в буфер
                return monitoringArea;
            }

            @Override
            public int getCurveIsoline(int idx) {
                return firstCurveIsoline + (idx - firstCurve) * curveRowHeight;
            }

            @Override
            public Bitmap getMonitoringBitmap() {
                return monitoringBufferBitmap;
            }
        };
        if (beforeCurvesDrawer != null)
            beforeCurvesDrawer.doDraw(monitoringBuffer, helper);
        k = 0;
        for (int idx = firstCurve; (idx < cs.getCount()) && (k < maxCountOfVisibleCurves); k++, idx++)
        {
            BaseCurve curve = cs.getCurve(idx);
            //вычисляем значение по середине поля для i-ой кривой
            //т.е. нулевая выборка (значение 0.0)
            curveIsoline = helper.getCurveIsoline(idx);
            // Same wrap rule as in the duration loop, but in samples.
            int bufLen;
            if (curve.getLength() < monitoringPos[idx])
                bufLen = curve.getBufferLength() - monitoringPos[idx] + curve.getLength();
            else
                bufLen = curve.getLength() - monitoringPos[idx];
            // A new array is allocated for each curve on each tick, sized to the new samples.
            float buf[] = new float[bufLen];

            //читаем в буфер нужную нам порцию отсчетов
            int read = curve.read(buf, monitoringPos[idx], bufLen);
            //устанавливаем новую позицию отображения
            monitoringPos[idx] = curve.getLength();
            //добавляем в массив, чтобы коннектить последнюю точку предыдущего
            //пакета с первой текущей
            drawPts = new ArrayList<PointF>();
            // Index 0 is the last point of the previous tick, or null on the first tick and after
            // a reset.
            drawPts.add(lastPoints[idx]);
            // The list holds the joining point plus one point per sample read.
            int pointsToAdd = read + 1;
            //количество пикселов на один отсчет
            float pixPerSample = xScale * pointsPerCmX / 10 / curve.getFrequency();
            for (int i = 0; i < read; i++){
                // Screen y grows downward, so positive values are drawn above the isoline; 1.0
                // with yScale 1 is one centimetre up.
                float pixMonitoring = (-yScale) * buf[i] * pointsPerCmY;
                float yy = (curveIsoline + pixMonitoring);
                // Points far outside the buffer are pulled to just past its top or bottom edge, so
                // the line still leaves through that edge.
                if (yy < 0)
                    yy = -1f;
                if (yy > monitoringArea.height())
                    yy = monitoringArea.height() + 1;
                // Samples are spaced pixPerSample apart starting at the current sweep position.
                float xx = monitoringArea.left + monitoringX + i * pixPerSample;
                PointF pt = new PointF(xx, yy);
                drawPts.add(pt);
            }
            //запоминаем последнюю точку для соединения со следующим пакетом
            if (pointsToAdd > 1) {
                PointF pt = drawPts.get(read);
                lastPoints[idx] = new PointF(pt.x, pt.y);
            }
            //выравниваем первую точку (a curve with no new samples has none to align to)
            if (read > 0 && ((monitoringX == leftSpacer) || (drawPts.get(0) == null)))
                drawPts.set(0, drawPts.get(1));

            // Before this call, when read > 0, the joining point is replaced by the first new
            // point at the start of a sweep or when there is none, so no line runs back from the
            // previous sweep's right end. A list with only the joining point gives null, and
            // nothing is drawn.
            float pts[] = convertPointsToFloats(drawPts);
            if (pts != null)
                monitoringBuffer.drawLines(pts, 0, pts.length, curvePen);
            // Names are drawn on every tick at the left of the buffer, on top of whatever the
            // sweep has drawn there.
            if (curveTitleDrawer!=null)
                curveTitleDrawer.drawTitle(monitoringBuffer, curve, curveIsoline);
            else {
                textPen.getTextBounds(curve.getName(), 0, curve.getName().length(), textSize);
                // The baseline sits 10 px plus one text height above the isoline. The rectangle
                // around it is widened by 5 px on each side and grown by one text height above and
                // below, so the box is three text heights tall: for text 20 px high and isoline
                // 250, the baseline is at 220 and the box spans y 180 to 240.
                if (enableTextboxes) {
                    textRect.left = 10;
                    textRect.top = curveIsoline - textSize.height() - 10;
                    RectF textRectF = new RectF(textRect.left, textRect.top - textSize.height(), textRect.left + textSize.width(), textRect.top);
                    textRectF.inset(-5, -textRectF.height());
                    monitoringBuffer.drawRoundRect(textRectF, 5, 5, textBoxesPen);
                }
                else {
                    // Putting the baseline half a text height below the isoline centres the name
                    // on it.
                    textRect.left = 5;
                    textRect.top = curveIsoline + textSize.height() / 2;
                }
                monitoringBuffer.drawText(curve.getName(), textRect.left, textRect.top, textPen);
            }
        }
        // Once the sweep reaches the right edge it restarts at leftSpacer, and later strips erase
        // the old sweep as they pass.
        monitoringX += dx;
        if (monitoringX >= curveArea.width() - 1)
            resetMonitoringX();
        // postInvalidate can be called from the data thread; the frame it triggers copies the
        // buffer to the screen.
        postInvalidate();
    }

    private void resetMonitoringX() {
        monitoringX = leftSpacer;
    }

    /**
     * Turns a point list into the segment format of Canvas.drawLines: each pair of neighbours
     * becomes x0, y0, x1, y1, so 3 points give 8 floats. Lists with fewer than two points give
     * null. The loop stops at the first null predecessor, so a list starting with null gives an
     * empty array.
     */
    private float[] convertPointsToFloats(ArrayList<PointF> points){
        if ((points != null) && (points.size() >= 2)){
            ArrayList<Float> floats = new ArrayList<Float>();
            for (int i = 1; i < points.size(); i++){
                if (points.get(i - 1) == null) break;
                floats.add(points.get(i - 1).x);
                floats.add(points.get(i - 1).y);
                floats.add(points.get(i).x);
                floats.add(points.get(i).y);
            }
            // The floats are boxed while collected, then copied into a primitive array.
            float lines[] = new float[floats.size()];
            for (int i = 0; i < floats.size(); i++)
                lines[i] = floats.get(i);
            return lines;
        } else
            return null;
    }

    public Paint getTextPen() {
        return textPen;
    }

    public Paint getMarkerPen() {
        return markerPen;
    }

    public int getMarkerColor() {
        return markerColor;
    }

    /**
     * Outside monitoring the screen is redrawn at once. In monitoring the screen comes from the
     * buffer, so only names drawn on later ticks use the new colour.
     */
    public void setMarkerColor(int markerColor) {
        this.markerColor = markerColor;
        textPen.setColor(markerColor);
        markerPen.setColor(this.markerColor);
        if (!monitoring) invalidate();
    }

    public CurveTitleDrawer getCurveTitleDrawer() {
        return curveTitleDrawer;
    }

    public void setCurveTitleDrawer(CurveTitleDrawer curveTitleDrawer) {
        this.curveTitleDrawer = curveTitleDrawer;
    }

    public boolean getDrawMarkerNames() {
        return drawMarkerNames;
    }

    public void setDrawMarkerNames(boolean drawMarkerNames) {
        this.drawMarkerNames = drawMarkerNames;
    }

    public boolean getRemoveCurveOffset() {
        return removeCurveOffset;
    }

    public void setRemoveCurveOffset(boolean removeCurveOffset) {
        this.removeCurveOffset = removeCurveOffset;
    }

    /**
     * Создает буфер для хранения данных кривой.
     * @param len кол-во отсчетов для чтения с посторимой кривой
     * @return массив для хранения данных кривой.
     */
    private float[] curveBufferFactory(int len) {
        // The shared array is reused while the requested length stays the same, as for curves of
        // equal frequency in one frame. Another length replaces it, and each curve overwrites its
        // contents before use.
        if ((curveBuffer == null) || (curveBuffer.length != len))
            curveBuffer = new float[len];
        return curveBuffer;
    }

    /**
     * Hook called before the curves are drawn. In the static mode the canvas is the screen canvas;
     * in monitoring it is the monitoring buffer.
     */
    public abstract static class BeforeCurvesDrawer{
        public abstract void doDraw(Canvas canvas, CurvesDrawerHelper helper);
    }

    /**
     * Geometry passed to the hooks. The static-mode helper keeps the default getMonitoringArea,
     * which returns an empty rectangle, and returns null from getMonitoringBitmap.
     */
    public abstract static class CurvesDrawerHelper{
        /**
         * Возвращает Rect, содержащий информацию по части отрисовываемого участка
         * кривых
         * @return Rect с размерами прорисовываемого участка
         */
        public Rect getMonitoringArea(){return new Rect();}

        /**
         * Возвращает Rect области для отображения кривых
         * @return Rect с размерами области для отображения кривых
         */
        public abstract Rect getCurvesArea();

        /**
         * Возвращает вертикальную координату нулевой линии кривой
         * @param idx индекс кривой
         * @return координата по вертикали, относительно которой рисуется кривая
         */
        public abstract int getCurveIsoline(int idx);

        /**
         * Возвращает bitmap мониторингового буфера
         * @return bitmap мониторингового буфера или null, если мониторинг не ведется
         */
        public abstract Bitmap getMonitoringBitmap();
    }

    /**
     * Replaces the graph paper; the rectangle starts at 0,0 and has the bitmap's size.
     */
    public static abstract class BackgroundDrawer{
        /**
         * Метод для отрисовки фона
         * @param canvas - компонент для отрисовки
         * @param rect - область отрисовки
         */
        abstract public void drawBackground(Canvas canvas, Rect rect);
    }

    public BeforeCurvesDrawer getBeforeCurvesDrawer() {
        return beforeCurvesDrawer;
    }

    public void setBeforeCurvesDrawer(BeforeCurvesDrawer beforeCurvesDrawer) {
        this.beforeCurvesDrawer = beforeCurvesDrawer;
    }

    public int getLeftSpacer() {
        return leftSpacer;
    }

    /**
     * Does not redraw; the monitoring sweep uses the new value the next time it resets.
     */
    public void setLeftSpacer(int value) {
        this.leftSpacer = value;
    }

    /**
     * Seconds that fit in the width left after leftSpacer at the given density: width 1000, spacer
     * 0, xScale 25 and 63 px/cm give 1000 / 157.5 ≈ 6.35 s.
     */
    public double getVisibleTime(int width, float pointsPerCmX) {
        return (width - leftSpacer) / (xScale * pointsPerCmX / 10);
    }

    /**
     * Renders the static view into any canvas, such as one backed by a bitmap, using pointsPerCmY
     * for both axes.
     */
    public void drawToCanvas(Canvas canvas, Rect area, float pointsPerCmY, double startTime) {
        // The passed Rect object itself becomes curveArea, so later size changes write into the
        // caller's rectangle; the new density, start time and background bitmap also stay in place
        // after the call.
        curveArea = area;
        boolean monitoring = this.monitoring;
        // Clearing the flag makes onDraw take the static path; the old value is put back
        // afterwards.
        this.monitoring = false;
        this.pointsPerCmX = this.pointsPerCmY = pointsPerCmY;
        recreateBackgroundBuffer();
        drawPts = new ArrayList<PointF>();
        monitoringBuffer = null;
        this.startTime = startTime;
        onDraw(canvas);
        this.monitoring = monitoring;
    }

    /**
     * Переводит отсчеты кривой в точки на экране
     */
    ArrayList<PointF> calcPoints(float[] values, int count, ArrayList<PointF> points, float zeroLine, float frequency) {
        // Maps sample i to x = left + i / frequency seconds at the current px/s, and y = zeroLine
        // - value * yScale * pointsPerCmY, with leftSpacer added to x. Returns null when there are
        // no samples, and makes a new list when points is null.
        int width = curveArea.width();
        if (count == 0) return null;
        if (points == null)
            points = new ArrayList<PointF>();
        float y = zeroLine;
        for (int i = 0; i < count; i++) {
            float x = curveArea.left + i / frequency * xScale * pointsPerCmX / 10;
            float newY = values[i] * yScale * pointsPerCmY;
            // Only the last point is clipped to the right edge: with previous y 10, new y 30, x
            // 1100 and right 1000, y becomes 10 + 20 * 1000 / 1100 ≈ 28.2 and x becomes 1000.
            if (i == count - 1) {
                float right = width;
                //последняя точка обрезается по правой границе
                if (x > right) {
                    y += (newY - y) * right / x;
                    x = right;
                }
                else
                    y = newY;
            }
            else
                y = newY;
            points.add(new PointF(leftSpacer + x, zeroLine - y));
        }
        return points;
    }

    /**
     * Переводит отсчеты кривой в точки на экране, прореживая их:
     * для каждого пиксела по X остаются первая, последняя и экстремальные точки
     */
    ArrayList<PointF> calcPointsMinMax(float[] values, int count, ArrayList<PointF> points, float zeroLine, float frequency) {
        // Keeps at most four points per pixel column (the first, the topmost, the bottommost and
        // the last) so dense data draws quickly but keeps its peaks. Unlike calcPoints, the
        // thinning path does not create a list when points is null, so callers pass one.
        if (count == 0) return null;
        // The ratio below reduces to frequency / px per second, in samples per pixel: 1000 Hz at
        // 157.5 px/s is about 6.3, so thinning is used, while 500 Hz gives about 3.2 and falls
        // back to calcPoints.
        float countF = count;
        //если на пиксел приходится не больше 4 отсчетов, прореживание не нужно
        if (countF / (countF / frequency * xScale * pointsPerCmX / 10) <= 4)
            return calcPoints(values, count, points, zeroLine, frequency);
        // lowPt holds the smallest screen y in the current column (highest on screen) and highPt
        // the largest.
        PointF lowPt = new PointF();
        PointF highPt = new PointF();
        PointF firstPt = new PointF();
        PointF lastPt = new PointF();
        PointF pt = new PointF();
        // -1 marks that no column has started, so the first sample starts one without emitting
        // anything.
        int lastPixel = -1;
        for (int i = 0; i < count; i++) {
            float sec = i / frequency;
            int pixel = (int)(xScale * sec * pointsPerCmX / 10);
            float x = curveArea.left + sec * xScale * pointsPerCmX / 10;
            float y = values[i] * yScale * pointsPerCmY;
            pt.x = leftSpacer + x;
            pt.y = zeroLine - y;
            // A sample in a new column emits the finished column. The column reached by the final
            // sample is not emitted after the loop, because nothing follows it.
            if (pixel > lastPixel) {
                if (lastPixel >= 0) {
                    points.add(new PointF(firstPt.x, firstPt.y));
                    //экстремумы добавляются в порядке следования по X
                    if (highPt.x < lowPt.x) {
                        // After the swap, lowPt is the extreme that comes first in x, so the
                        // emitted points stay in x order.
                        PointF tmp = highPt;
                        highPt = lowPt;
                        lowPt = tmp;
                    }
                    // An extreme is emitted only if it lies above both the first and the last
                    // point or below both; otherwise the segment from first to last already
                    // reaches its height.
                    if (lowPt.y < firstPt.y && lowPt.y < lastPt.y || lowPt.y > firstPt.y && lowPt.y > lastPt.y)
                        points.add(new PointF(lowPt.x, lowPt.y));
                    if (highPt.y < firstPt.y && highPt.y < lastPt.y || highPt.y > firstPt.y && highPt.y > lastPt.y)
                        points.add(new PointF(highPt.x, highPt.y));
                    points.add(new PointF(lastPt.x, lastPt.y));
                }
                // All four trackers restart at the column's first sample; set() copies values, so
                // the swapped references need no care.
                firstPt.set(pt.x, pt.y);
                lowPt.set(pt.x, pt.y);
                highPt.set(pt.x, pt.y);
                lastPt.set(pt.x, pt.y);
                lastPixel = pixel;
            }
            else {
                // else-if: one sample can update only one extreme, and a sample equal to an
                // extreme changes neither.
                if (pt.y < lowPt.y)
                    lowPt.set(pt.x, pt.y);
                else if (pt.y > highPt.y)
                    highPt.set(pt.x, pt.y);
                lastPt.set(pt.x, pt.y);
            }
        }
        return points;
    }

    /**
     * Synchronized with DoTicks so the monitoring buffer is not copied while a tick writes it. The
     * static path tiles the background, draws up to curvesPerPage curves (two more while shifted
     * vertically), then markers, title, footer and scroll bar.
     */
    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!monitoring) {
            //сдвиг сетки миллиметровки относительно начала кривых
            int gridShiftX = (int)(startTime * getXScale() * pointsPerCmX / 10.0) % (int)pointsPerCmX;
            // Java's % keeps the dividend's sign, so negative results are moved into 0 to one
            // centimetre: verticalShift 100 with 63 px/cm gives -37, which becomes 26.
            int gridShiftY = -verticalShift % (int)pointsPerCmY;
            if (gridShiftY < 0)
                gridShiftY = (int)(pointsPerCmY + gridShiftY);
            //фон собирается из четырех частей фонового bitmap
            tempDrawSrcRect.set(gridShiftX, gridShiftY, curveArea.width(), curveArea.height());
            tempDrawDstRect.set(curveArea.left, curveArea.top, curveArea.right - gridShiftX, curveArea.bottom - gridShiftY);
            canvas.drawBitmap(backgrBufferBitmap, tempDrawSrcRect, tempDrawDstRect, null);
            int restX = curveArea.width() % (int)pointsPerCmX;
            int restY = curveArea.height() % (int)pointsPerCmY;
            tempDrawSrcRect.set(restX - 1, gridShiftY, restX + gridShiftX - 1, curveArea.height());
            tempDrawDstRect.set(curveArea.right - gridShiftX, curveArea.top, curveArea.right, curveArea.bottom - gridShiftY);
            canvas.drawBitmap(backgrBufferBitmap, tempDrawSrcRect, tempDrawDstRect, null);
            tempDrawSrcRect.set(gridShiftX, restY - 1, curveArea.width(), restY + gridShiftY - 1);
            tempDrawDstRect.set(curveArea.left, curveArea.bottom - gridShiftY, curveArea.right - gridShiftX, curveArea.bottom);
            canvas.drawBitmap(backgrBufferBitmap, tempDrawSrcRect, tempDrawDstRect, null);
            tempDrawSrcRect.set(restX - 1, restY - 1, restX + gridShiftX - 1, restY + gridShiftY - 1);
            tempDrawDstRect.set(curveArea.right - gridShiftX, curveArea.bottom - gridShiftY, curveArea.right, curveArea.bottom);
            canvas.drawBitmap(backgrBufferBitmap, tempDrawSrcRect, tempDrawDstRect, null);
            // The layout editor shows only the background.
            if (isInEditMode()) return;
            if (cs == null) return;

            int curveStep = curveArea.height() / curvesPerPage;
            int curvesToDraw = curvesPerPage;
            int firstCurve;
            int isolineShift;
            // Positive verticalShift moves content down and shows curves above the page. With row
            // 100, shift 150 and first curve 5, the first drawn curve is 5 - ceil(1.5) = 3 and
            // isolineShift is 150 - 200 = -50, so curve 3 is centred at y 0 and curve 5 at 250.
            // With shift -150 the first curve is 6, centred at y 0.
            if (verticalShift == 0) {
                firstCurve = firstCurveOnPage;
                isolineShift = 0;
            }
            else {
                //при сдвиге рисуем по одной лишней кривой сверху и снизу
                if (verticalShift > 0)
                    firstCurve = firstCurveOnPage - (int)Math.ceil((float)verticalShift / curveStep);
                else
                    firstCurve = firstCurveOnPage - verticalShift / curveStep;
                curvesToDraw = curvesPerPage + 2;
                // isolineShift is worked out from the clamped curve, so rows keep their places
                // when the top of the set is reached.
                if (firstCurve < 0) firstCurve = 0;
                isolineShift = verticalShift + (firstCurve - firstCurveOnPage) * curveStep;
            }
            // Seconds shown across the width after leftSpacer, the same value getVisibleTime
            // gives.
            double visibleTime = (curveArea.width() - leftSpacer) / (xScale * pointsPerCmX / 10);
            CurvesDrawerHelper helper = getCurvesDrawerHelper(firstCurve, curveStep, isolineShift);
            if (beforeCurvesDrawer != null)
                beforeCurvesDrawer.doDraw(canvas, helper);
            int k = 0;
            while (firstCurve < cs.getCount() && k < curvesToDraw) {
                BaseCurve curve = cs.getCurve(firstCurve);
                if (curve != null) {
                    int curveIsoline = helper.getCurveIsoline(firstCurve);
                    // Reads the visible window starting at startTime; at the end of the data, read
                    // can be smaller than samplesCount.
                    int samplesCount = (int)(curve.getFrequency() * visibleTime);
                    float[] buf = curveBufferFactory(samplesCount);
                    int read = curve.read(buf, (int)(startTime * curve.getFrequency()), samplesCount);
                    // Samples per screen pixel, taken from the last curve drawn; doScroll uses it
                    // to turn finger movement into time.
                    scrollStep = (float)read / curveArea.width();
                    if (removeCurveOffset) {
                        //вычитаем среднее значение
                        float sum = 0;
                        for (int i = 0; i < read; i++)
                            sum += buf[i];
                        // With read 0 the float division gives NaN and no exception, and the loop
                        // below does not run.
                        float mean = sum / read;
                        for (int i = 0; i < read; i++)
                            buf[i] -= mean;
                    }
                    // Returns null for zero samples; convertPointsToFloats then returns null as
                    // well, and the curve is skipped.
                    drawPts = calcPointsMinMax(buf, read, new ArrayList<PointF>(), curveIsoline, curve.getFrequency());
                    float pts[] = convertPointsToFloats(drawPts);
                    if (pts != null)
                        canvas.drawLines(pts, 0, pts.length, curvePen);
                    if (curveTitleDrawer != null)
                        curveTitleDrawer.drawTitle(canvas, curve, curveIsoline);
                    else {
                        // Same label layout as in DoTicks, moved by curveArea.left.
                        textPen.getTextBounds(curve.getName(), 0, curve.getName().length(), textSize);
                        if (enableTextboxes) {
                            textRect.left = curveArea.left + 10;
                            textRect.top = curveIsoline - textSize.height() - 10;
                            RectF textRectF = new RectF(textRect.left, textRect.top - textSize.height(), textRect.left + textSize.width(), textRect.top);
                            textRectF.inset(-5, -textRectF.height());
                            canvas.drawRoundRect(textRectF, 5, 5, textBoxesPen);
                        }
                        else {
                            textRect.left = curveArea.left + 5;
                            textRect.top = curveIsoline + textSize.height() / 2;
                        }
                        canvas.drawText(curve.getName(), textRect.left, textRect.top, textPen);
                    }
                }
                firstCurve++;
                k++;
            }
            //рисуем метки
            if (cs.getPoints() != null) {
                // Both loops stop at the first marker outside the window, so they need the markers
                // in ascending time order.
                int i = 0;
                //пропускаем метки до начала отображаемого участка
                while (i < cs.getPoints().size() && cs.getPoints().get(i).getTime() < startTime)
                    i++;
                if (i < cs.getPoints().size()) {
                    float[] pts = new float[4];
                    for (; i < cs.getPoints().size() && cs.getPoints().get(i).getTime() < startTime + visibleTime; i++) {
                        // Marker x is measured from the left of the canvas without leftSpacer, and
                        // markers at or left of leftSpacer are not drawn.
                        float x = (float)((cs.getPoints().get(i).getTime() - startTime) * xScale * pointsPerCmX / 10.0);
                        pts[0] = x; pts[1] = 0;
                        pts[2] = x; pts[3] = curveArea.height();
                        if (pts[0] > leftSpacer) {
                            canvas.drawLines(pts, markerPen);
                            if (drawMarkerNames) {
                                String name = cs.getPoints().get(i).getName();
                                Rect rect = new Rect();
                                markerNamePen.getTextBounds(name, 0, name.length(), rect);
                                // The baseline one pixel below the text height puts the name's top
                                // near the top edge, ending at the line because of right
                                // alignment.
                                canvas.drawText(name, pts[0], rect.height() + 1, markerNamePen);
                            }
                        }
                    }
                }
            }
            // The title baseline sits two text heights from the top; the footer sits one text
            // height above the bottom, after leftSpacer.
            if (title != null && !title.isEmpty()) {
                textPen.getTextBounds(title, 0, title.length(), textSize);
                canvas.drawText(title, curveArea.left, textSize.height() * 2, textPen);
            }
            if (footer != null && !footer.isEmpty()) {
                textPen.getTextBounds(footer, 0, footer.length(), textSize);
                canvas.drawText(footer, curveArea.left + leftSpacer, curveArea.bottom - textSize.height(), textPen);
            }
            // The bar maps curve 0's whole duration onto the width, so this needs at least one
            // curve: with 60 s across 1000 px, startTime 10 and 6.35 s visible, the bar runs from
            // about 167 to 272.
            if (drawScrollBar) {
                double duration = cs.getCurve(0).getDuration();
                float pixPerSec = (float)(curveArea.width() / duration);
                float barStart = (float)startTime * pixPerSec;
                float barEnd = (float)(startTime + visibleTime) * pixPerSec;
                if (drawNinePatchScrollBar) {
                    // The nine-patch is fetched from resources on each frame and stretched to a
                    // bar 17 px tall; the flat bar is 5 px tall.
                    NinePatchDrawable drawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.scroll_indicator);
                    drawable.setBounds((int)barStart, curveArea.bottom - 17, (int)barEnd, curveArea.bottom);
                    drawable.draw(canvas);
                }
                else
                    canvas.drawRect(barStart, curveArea.bottom - 5, barEnd, curveArea.bottom, linePaint);
            }
        }
        else {
            checkMonitoringBuffer();
            int shift;
            // In the scrolling modes the buffer's first row lies above the screen, so the copy
            // starts one row down, moved back by the sub-shift: with row 100 and sub-shift 50 the
            // source starts at y 50.
            if (!enablePageSwipe && !enableVerticalScroll)
                shift = 0;
            else
                shift = curveArea.height() / curvesPerPage - monitoringSubShift;
            tempDrawSrcRect.set(0, shift, curveArea.width(), curveArea.height() + shift);
            canvas.drawBitmap(monitoringBufferBitmap, tempDrawSrcRect, curveArea, null);
        }
    }

    /**
     * Static-mode helper: isolines at the middle of each row, moved by isolineShift, counted from
     * firstCurve.
     */
    private CurvesDrawerHelper getCurvesDrawerHelper(int firstCurve, int curveStep, int isolineShift) {
        int firstCurveIsoline = curveStep / 2 + isolineShift;
        return new CurvesDrawerHelper() {
            @Override
            public Rect getCurvesArea() {
                return curveArea;
            }

            @Override
            public int getCurveIsoline(int idx) {
                return firstCurveIsoline + (idx - firstCurve) * curveStep;
            }

            @Override
            public Bitmap getMonitoringBitmap() {
                return null;
            }
        };
    }

    /**
     * Turns gestures into scrolling: drags move time and rows at once, and flings animate only
     * time.
     */
    private class CurveViewGestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops a running fling or alignment. Returning true lets the detector go
            // on reporting scroll and fling for this gesture.
            if (!mScroller.isFinished())
                mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Locked gestures, and monitoring without a scrolling mode, ignore drags; with no
            // vertical mode only the horizontal part is kept.
            if (lockPageSwipe) return false;
            if (monitoring && (!enablePageSwipe && !enableVerticalScroll))
                return false;
            if (!enablePageSwipe && !enableVerticalScroll)
                distanceY = 0;
            // A drag that starts during an alignment animation first finishes that switch by hand.
            // If the rows had moved more than half the height, the page changes and the shift is
            // restated from the new page: with height 500, shift -300 becomes +200.
            if (isAligningNow && !enableVerticalScroll){
                if (Math.abs(verticalShift) > curveArea.height()/2){
                    if (verticalShift < 0)
                        firstCurveOnPage += curvesPerPage;
                    else
                        firstCurveOnPage -= curvesPerPage;
                    // The last page starts at count - curvesPerPage; with fewer curves than a page
                    // this is negative and the next line clamps it to 0.
                    if (firstCurveOnPage > cs.getCount() - curvesPerPage)
                        firstCurveOnPage = cs.getCount() - curvesPerPage;
                    if (firstCurveOnPage < 0) firstCurveOnPage = 0;
                    verticalShift = (int)(-1 * Math.signum(verticalShift) * (curveArea.height() - Math.abs(verticalShift)));
                }
                mScroller.setFinalY(mScroller.getCurrY());
                mScroller.abortAnimation();
            }
            isAligningNow = false;
            doScroll(distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A vertical shift under one centimetre is dropped. The fling runs only in x, within
            // curve 0's duration in pixels, because the y bounds are 0 to 0. Velocities are
            // negated so a left swipe moves forward in time.
            if (monitoring) return false;
            if (!enableFlingScrolling) return false;
            if (Math.abs(verticalShift) < pointsPerCmY)
                verticalShift = 0;

            int maxX = (int)(xScale * getCurves().getCurve(0).getDuration() * pointsPerCmX / 10);
            int x = (int)(startTime * xScale * pointsPerCmX / 10);
            int minY = 0;
            int minX = 0;
            int maxY = 0;
            doFling(x, 0, (int)-velocityX, (int)-velocityY, minX, maxX, minY, maxY);
            return true;
        }
    }

    private GestureDetector gestureDetector;
    CurveViewGestureListener gestureListener;
    Scroller mScroller;

    /**
     * Scroller position handled in the previous frame, so each frame scrolls only by the change
     * since then.
     */
    int lastX;
    int lastY;
    /**
     * False until the first frame of an animation, which takes the Scroller's start position as
     * its reference.
     */
    boolean scrolledLastFrame = false;

    /**
     * The framework calls this while drawing. As long as the Scroller is still running, the change
     * since the last frame goes to doScroll, whose invalidate brings the next frame. When the
     * animation ends, the flag is cleared so the next animation measures from its own start.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            //прокручиваем на смещение с прошлого кадра
            if (!scrolledLastFrame){
                lastX = mScroller.getStartX();
                lastY = mScroller.getStartY();
            }
            int xDist = mScroller.getCurrX() - lastX;
            int yDist = mScroller.getCurrY() - lastY;
            lastX = mScroller.getCurrX();
            lastY = mScroller.getCurrY();
            doScroll(xDist, yDist);
            scrolledLastFrame = true;
        }
        else
            scrolledLastFrame = false;
    }

    private boolean isFlinging = false;

    /**
     * The flag makes doScroll start a vertical alignment once the fling has stopped.
     */
    private void doFling(int startX, int startY, int vX, int vY, int minX, int maxX, int minY, int maxY) {
        isFlinging = true;
        mScroller.fling(startX, startY, vX, vY, minX, maxX, minY, maxY);
        invalidate();
    }

    /**
     * Applies a scroll in pixels: x moves startTime, y moves verticalShift. When the Scroller has
     * finished, it aligns after a fling and checks for a page switch. Requires a curve set with at
     * least one curve.
     */
    private synchronized void doScroll(float distanceX, float distanceY){
        // On the last page with content pulled up, or the first page with content pulled down,
        // further movement the same way is ignored, as is any animated movement after the finger
        // lifts; ResetPointers leaves the coordinates at -1 then.
        if ((verticalShift < 0) && (firstCurveOnPage == cs.getCount() - curvesPerPage)){
            if ((GetOnePointerYDirection() > 0) || (pointerOneEndYCoordinate == -1))
                return;
        }
        if ((verticalShift > 0) && (firstCurveOnPage == 0)){
            if (GetOnePointerYDirection() < 0 || (pointerOneEndYCoordinate == -1))
                return;
        }
        if (cs.getCount() == 0) return;

        // In free vertical scrolling the rows may go no more than 90% of a row past either end:
        // with a row of 100 the limit is 90 px.
        if (!enablePageSwipe && enableVerticalScroll){
            int pageHeight = curveArea.height() / curvesPerPage;
            if ((firstCurveOnPage == 0) && (distanceY < 0) && (verticalShift > 0) && (Math.abs(verticalShift) > pageHeight * 9/ 10)) return;
            if (((firstCurveOnPage == (cs.getCount() - curvesPerPage)) || (cs.getCount() <= curvesPerPage)) && (distanceY > 0) && (verticalShift < 0) && (Math.abs(verticalShift) > pageHeight * 9/ 10)) return;
        } //не позволяем выходить за пределы окна

        scrollingNow = true;
        // Pixels times samples per pixel, divided by the frequency, gives seconds: 10 px at 6.35
        // samples/px and 1000 Hz is 0.0635 s. The result is then clamped to 0 through curve 0's
        // duration.
        startTime += distanceX * scrollStep / cs.getCurve(0).getFrequency();
        if (startTime < 0)
            startTime = 0;
        if (startTime > cs.getCurve(0).getDuration())
            startTime = cs.getCurve(0).getDuration();
        // GestureDetector reports the previous position minus the current one, so dragging down
        // gives a negative distanceY and a positive shift, which shows earlier curves.
        verticalShift -= distanceY;
        if (mScroller.isFinished()){
            if (isFlinging){
                isFlinging = false;
                doAlignVertically();
            }
            else
                isAligningNow = false;
            testPageSwitched();
        }
        invalidate();
    }
    private boolean scrollingNow = false;
    /**количество отсчетов на пиксел по горизонтали*/
    private float scrollStep;

    /**
     * In page mode the page changes once the shift reaches the full height. In vertical mode it
     * moves by the number of whole rows in the shift; with row 100 and shift -250 the first curve
     * moves forward by 2. The result is clamped to the valid range, and both shifts are then set
     * to 0, so the 50 px left over in that example are dropped.
     */
    private void testPageSwitched(){
        //устанавливаем, должна ли отображаться следующая или предыдущая страница
        int increment = 0;
        if (enablePageSwipe)
            if (Math.abs(verticalShift) >= curveArea.height())
                increment = curvesPerPage;
            else
                increment = 0;
        else if (enableVerticalScroll){
            int pageHeight = curveArea.height() / curvesPerPage;
            increment = Math.abs(verticalShift) / pageHeight;
        }
        if (increment > 0)
        {
            if (verticalShift < 0)
            {
                firstCurveOnPage += increment;
            }
            else
            {
                firstCurveOnPage -= increment;
            }
            if (firstCurveOnPage > cs.getCount() - curvesPerPage) firstCurveOnPage = cs.getCount() - curvesPerPage;
            if (firstCurveOnPage < 0) firstCurveOnPage = 0;

            verticalShift = 0;
            monitoringSubShift = 0;
        }
    }

    /**
     * -1 means one of the two fingers is not being tracked.
     */
    private float GetEndDistance() {
        if (pointerOneId < 0 || pointerTwoId < 0) return -1;
        return GetDistance(pointerOneEndXCoordinate, pointerOneEndYCoordinate, pointerTwoEndXCoordinate, pointerTwoEndYCoordinate);
    }

    private float GetDistance(float xOne, float yOne, float xTwo, float yTwo){
        float xS = xOne - xTwo;
        float yS = yOne - yTwo;
        return (float)Math.sqrt(xS * xS + yS * yS);
    }

    /**
     * These fields are static, so every CurveViewer in the process shares one set of finger
     * coordinates; -1 means not tracked.
     */
    private static int pointerOneId = -1;
    private static int pointerTwoId = -1;
    private static float pointerOneStartXCoordinate = -1;
    private static float pointerOneStartYCoordinate = -1;
    private static float pointerTwoStartXCoordinate = -1;
    private static float pointerTwoStartYCoordinate = -1;
    private static float pointerOneEndXCoordinate = -1;
    private static float pointerOneEndYCoordinate = -1;
    private static float pointerTwoEndXCoordinate = -1;
    private static float pointerTwoEndYCoordinate = -1;
    /**
     * @param e
     * @return true if event is consumed, else false
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The gesture detector sees each event first; the code below follows the raw fingers for
        // pinching and for doScroll's edge checks. Returning true keeps the whole gesture coming
        // to this view.
        gestureDetector.onTouchEvent(e);
        int action = e.getAction();
        // For ACTION_DOWN getActionIndex is 0; the index is stored and used as the identifier of
        // the first finger.
        if (action == MotionEvent.ACTION_DOWN) {
            pointerOneId = e.getActionIndex();
            pointerOneStartXCoordinate = e.getX(pointerOneId);
            pointerOneStartYCoordinate = e.getY(pointerOneId);
            pointerOneEndXCoordinate = e.getX(pointerOneId);
            pointerOneEndYCoordinate = e.getY(pointerOneId);
        }
        //нажатие второго пальца (индекс указателя 1)
        if (action == (MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT))) {
            // Only a second finger going down at pointer index 1 is matched here; the index is
            // encoded in the action value.
            pointerTwoId = e.getActionIndex();
            pointerTwoStartXCoordinate = e.getX(pointerTwoId);
            pointerTwoStartYCoordinate = e.getY(pointerTwoId);
            pointerTwoEndXCoordinate = e.getX(pointerTwoId);
            pointerTwoEndYCoordinate = e.getY(pointerTwoId);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            Scale(e);
        }
        // On release, a drag is aligned at once unless a fling is running with a shift under one
        // centimetre, in which case the end of the fling aligns it.
        if (action == MotionEvent.ACTION_UP) {
            if (scrollingNow)
                if (!isFlinging || Math.abs(verticalShift) >= pointsPerCmY){
                    doAlignVertically();
                    scrollingNow = false;
                }
            ResetPointers();
        }
        return true;
    }

    private float GetStartDistance() {
        if (pointerOneId < 0 || pointerTwoId < 0) return -1;
        return GetDistance(pointerOneStartXCoordinate, pointerOneStartYCoordinate, pointerTwoStartXCoordinate, pointerTwoStartYCoordinate);
    }

    /**
     * @return 0 if Error (no start coordinate); -1 if down; +1 if up
     */
    private int GetOnePointerYDirection() {
        // Returns 0 only when just the second finger is tracked. Otherwise it compares the first
        // finger's start and end y: moving up gives +1, and with no finger (both -1) the
        // difference is 0, which gives -1.
        if ((pointerOneId < 0) && (pointerTwoId >= 0)) return 0;
        return pointerOneStartYCoordinate - pointerOneEndYCoordinate > 0 ? 1: -1;
    }

    /**
     * Puts everything back to -1, which doScroll and the distance helpers treat as no finger.
     */
    private void ResetPointers() {
        pointerOneId = -1;
        pointerTwoId = -1;
        pointerOneStartXCoordinate = -1;
        pointerOneStartYCoordinate = -1;
        pointerTwoStartXCoordinate = -1;
        pointerTwoStartYCoordinate = -1;
        pointerOneEndXCoordinate = -1;
        pointerOneEndYCoordinate = -1;
        pointerTwoEndXCoordinate = -1;
        pointerTwoEndYCoordinate = -1;
    }

    /**
     * Updates the end coordinates of the tracked finger whose index matches the event's action
     * index. A pinch of more than 40 px between the fingers adds one curve per page, up to 12;
     * spreading them more than 40 px removes one, down to 2. Each step resets the start points, so
     * each further 40 px changes one more.
     */
    private void Scale(MotionEvent ev) {
        // Extract touch information from the MotionEvent
        final int pointerIndex = ev.getActionIndex();
        final float x = ev.getX(pointerIndex);
        final float y = ev.getY(pointerIndex);
        if (pointerIndex == pointerOneId) {
            pointerOneEndXCoordinate = x;
            pointerOneEndYCoordinate = y;
        } else if (pointerIndex == pointerTwoId) {
            pointerTwoEndXCoordinate = x;
            pointerTwoEndYCoordinate = y;
        }
        if (pointerTwoId >= 0 && pointerOneId >= 0) {
            float distance = GetStartDistance() - GetEndDistance();
            if (distance > 40) { //Количество пикселов для срабатывания изменения количества кривых на экране
                if (curvesPerPage < 12){
                    curvesPerPage++;
                    pointerOneStartXCoordinate = pointerOneEndXCoordinate;
                    pointerOneStartYCoordinate = pointerOneEndYCoordinate;
                    pointerTwoStartXCoordinate = pointerTwoEndXCoordinate;
                    pointerTwoStartYCoordinate = pointerTwoEndYCoordinate;
                    // Makes the next DoTicks repaint the buffer from the background for the new
                    // row height; a frame shows the change only after a later invalidate.
                    curvesPerPageChanged = true;
                }
            } else if (distance < -40){
                if (curvesPerPage > 2){
                    curvesPerPage--;
                    pointerOneStartXCoordinate = pointerOneEndXCoordinate;
                    pointerOneStartYCoordinate = pointerOneEndYCoordinate;
                    pointerTwoStartXCoordinate = pointerTwoEndXCoordinate;
                    pointerTwoStartYCoordinate = pointerTwoEndYCoordinate;
                    curvesPerPageChanged = true;
                }
            }
        }
    }

    /**
     * Пересоздает Bitmap с нарисованным фоном
     */

    private void recreateBackgroundBuffer(){
        // Does nothing while the view has no size. In monitoring with a scrolling mode the bitmap
        // is 1 + 2/curvesPerPage times the height, two rows taller: 500 px with 5 curves gives
        // 700, the same as the monitoring buffer.
        if (curveArea.isEmpty()) return;
        if (monitoring && (enablePageSwipe || enableVerticalScroll)) {
            float factor = 2f / curvesPerPage;
            int bitmapHeight = (int)(curveArea.height() * (1f + factor));
            backgrBufferBitmap = Bitmap.createBitmap(curveArea.width(), bitmapHeight, Bitmap.Config.ARGB_8888);
            DrawBackground(new Canvas(backgrBufferBitmap), new Rect(0, 0, curveArea.width(), bitmapHeight));
        }
        else {
            backgrBufferBitmap = Bitmap.createBitmap(curveArea.width(), curveArea.height(), Bitmap.Config.ARGB_8888);
            DrawBackground(new Canvas(backgrBufferBitmap), new Rect(0, 0, curveArea.width(), curveArea.height()));
        }
    }

    /**
     * Изменяет размеры окна просмотра, Перерисовывает фон и остальные
     * элементы отображения
     */
    private synchronized void ChangeSize(){
        // Reads the view's current size, redraws the background at that size and drops the
        // monitoring buffer, so the next tick or frame builds a new one to match.
        getDrawingRect(curveArea);
        recreateBackgroundBuffer();
        drawPts = new ArrayList<PointF>();
        monitoringBuffer = null;
    }

    /**
     * enableVerticalScroll moves the rows one at a time instead of by pages; lockPageSwipe makes
     * onScroll ignore drags.
     */
    private boolean enableVerticalScroll;
    private boolean lockPageSwipe;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The view's size is first known here, so the background bitmap is built from this call.
        ChangeSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isEnableFlingScrolling() {
        return enableFlingScrolling;
    }

    public void setEnableFlingScrolling(boolean enableFlingScrolling) {
        this.enableFlingScrolling = enableFlingScrolling;
    }

    /**
     * Разрешено ли постраничное перелистывание
     */

    public boolean isEnablePageSwipe() {
        return enablePageSwipe;
    }

    /**
     * Блокирует перелистывание и прокрутку кривых жестами
     */
    public void lockPageSwipe(){
        lockPageSwipe = true;
    }

    /**
     * Устанавливает, что перелистывание страниц разблокировано
     */
    public void unlockPageSwipe(){
        lockPageSwipe = false;
    }

    /**
     * Активирует/деактивирует вертикальный скроллинг страниц
     * @param enableVerticalScroll - состояние разрешения вертикального скроллинга
     */
    public void setEnableVerticalScroll(boolean enableVerticalScroll) {
        this.enableVerticalScroll = enableVerticalScroll;
    }

    public boolean isEnableVerticalScroll() {
        return enableVerticalScroll;
    }

    /**
     * The monitoring buffer's height depends on the scrolling mode, so a change rebuilds both
     * bitmaps; checkMonitoringBuffer builds the buffer even when monitoring is off.
     */
    public synchronized void setEnablePageSwipe(boolean value) {
        boolean changed = value != enablePageSwipe;
        this.enablePageSwipe=value;
        if (changed){
            monitoringBuffer = null;
            checkMonitoringBuffer();
            recreateBackgroundBuffer();
        }
    }
    /**флаг, разрешающий постраничное перелистывание*/
    private boolean enablePageSwipe = true;
    private Paint linePaint;

    /**
     * True while the Scroller runs an alignment animation; onScroll reads it to end the switch
     * when a drag interrupts it.
     */
    private boolean isAligningNow = false;
    /**Пороговое приближение, после значения которого происходит переход
     к предыдущей/следующей странице (доля высоты поля)*/
    private final float pageSwitchThreshold = .2F;
    /**Время анимации к следующей/предыдущей странице */
    private final int pageSwitchDuration = 1000;

    /**
     * Запускает анимацию выравнивания кривых к границам страниц
     * По умолчанию выравнивается или к верху, или к низу по ближайшей границе
     */
    private void doAlignVertically() {
        // Completes any switch the shift already covers, then animates the rest. doScroll
        // subtracts each Scroller y step from verticalShift, so scrolling by the shift itself
        // brings it to 0: a shift of 80 with height 500 returns to 0.
        testPageSwitched();
        if (verticalShift == 0) { //если выравнивание не нужно (т.е. изображение ровно по пикселам)
            isAligningNow = false;
            invalidate();
            return;
        }
        int destAlignPoint;
        // Small shifts, and shifts past the first or last page, snap back. Other shifts move on to
        // the next page: shift -300 with height 500 scrolls by 200 more, which reaches -500 and
        // lets testPageSwitched advance the page.
        if (Math.abs(verticalShift) < pageSwitchThreshold * curveArea.height())
            destAlignPoint = verticalShift;
        else if (verticalShift < 0  && firstCurveOnPage == cs.getCount() - curvesPerPage)
            destAlignPoint = verticalShift;
        else if (verticalShift > 0 && firstCurveOnPage == 0)
            destAlignPoint = verticalShift;
        else
            destAlignPoint = (int)(-Math.signum(verticalShift) * (curveArea.height() - Math.abs(verticalShift)));
        if (destAlignPoint != 0){
            isAligningNow = true;
            // The animation continues from the Scroller's current position, where any earlier
            // animation stopped.
            mScroller.startScroll(mScroller.getCurrX(), mScroller.getCurrY(), 0, destAlignPoint, pageSwitchDuration);
        }
        // The redraw makes computeScroll run and play the animation.
        invalidate();
    }
}
