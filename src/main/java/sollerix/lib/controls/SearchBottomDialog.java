/*
 * Bottom sheet that runs a nearby search off the main thread, lists the results, and lets the user
 * switch result category, sort, change the radius and open an item on the map. A caller passes a
 * SearchType to search(), which copies its text, GPS flag and radius into fields, expands the
 * sheet and starts a LoaderTask. The task builds SearchResults from those fields and hands them to
 * showData, which picks the adapter for the spinner's current category. The sheet moves between
 * Hidden, Collapsed and Expanded through hide, collapse and expand; each reshapes the views in
 * formOutlook and reports to the listener. Heights of the top bar and proximity panel are learned
 * after layout in onMeasure and used by formOutlook, and orientation readings are forwarded to the
 * current adapter.
 */
package sollerix.lib.controls;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adapters.FavoritesAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.os.AsyncTask;
import sollerix.lib.search.SearchBaseAdapter;
import sollerix.lib.search.SearchResults;
import sollerix.lib.search.SearchType;
import sollerix.lib.search.SearchTypeAdapter;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.WayPoint;
import sollerix.lib.utils.Orientation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class SearchBottomDialog extends RelativeLayout implements IBottomSheet, Orientation.onChangeListener, FavoritesAdapter.OnItemClickListener {

    /**
     * Search radius in metres; the seek bar holds it as whole kilometres minus one, so the default
     * 2000 sits at progress 1.
     */
    private int meters = 2 * 1000; // метров
    private String textToSearch;           // текст для поиска
    private int screenHeight;              // высота экрана
    /**
     * Stays 0 until onMeasure records the top bar height after layout; while it is 0, formOutlook
     * cannot give the collapsed sheet its fixed height.
     */
    private int heightTop;                 // размер верхней панели, когда закрыт
    private boolean showProximity = false; // показывать/скрыть блок близости и список
    /**
     * Copied from the SearchType in search() and read by LoaderTask when it builds results.
     */
    private boolean useGps;                // поиск относительно центра экрана или координат GPS

    private ActivityMap map;                           // Главная активити
    private SearchBaseAdapter adapter;                 // адаптер для списка найденных позиций
    private Orientation orientation;                   // определение поворота экрана
    /**
     * Set from the adapter shown in showData; showMenu offers the length and difficulty sort items
     * only while it is Adventures, and sort() passes it along with the chosen order.
     */
    private SearchResults.SearchTypeEnum searchType = SearchResults.SearchTypeEnum.Pois; // тип данных в текущем адаптере
    /**
     * Null until search() is first called; the radius bar and setLastCenterPoint reuse it
     * afterwards.
     */
    private SearchType lastSearch;                     // информация для последнего поиска
    private ViewEnum viewType = ViewEnum.Hidden;       // состояние окна поиска
    /**
     * Only stored and returned for IBottomSheet callers; this class never reads it itself.
     */
    private ViewEnum previousViewType = ViewEnum.Hidden; // предыдущее состояние
    private OnControlEvents listener;
    // контролы
    private View root;                       // Корневой элемент окна
    private TextView txtNear;                // текст пределами поиска
    private View wait;                       // показываем, если идет загрузка нового списка данных
    private Spinner spinner;                 // выпадающий список ресурсов
    private SeekBar seek;                    // дистанция поиска
    private ScrollView listFrame;            // рейка под список
    private View proximity;                  // панель ближнего поиска
    private NonScrollListView list;          // список
    private SearchResults searchResults;     // результаты поиска, список
    private ImageView imgToogle;             // ссылка на кнопку тумблера
    private int heightProximity;             // высота панели ближний поиск

    public SearchBottomDialog(Context context) {
        super(context);
        init(context);
    }

    /**
     * Wires up the child views once; map stays null when the context is not an ActivityMap, and
     * newSearch and showItem check for that.
     */
    private void init(Context context) {
        if (context instanceof ActivityMap) {
            map = (ActivityMap) context;
        }
        // Orientation tracking starts here even though the sheet begins Hidden; onHide stops it
        // and collapse or expand start it again.
        orientation = new Orientation(map, this, 5);
        orientation.start();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a parent given, inflate attaches the layout to this view and returns this view, so
        // root is this object and formOutlook's root layout params size the whole sheet.
        root = inflater.inflate(R.layout.dialog_search_bottom, this);

        spinner = root.findViewById(R.id.spinner);
        SearchTypeAdapter searchAdapter = new SearchTypeAdapter(context);
        spinner.setAdapter(searchAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The row id is passed as the category id that changeView turns into a
                // SearchTypeEnum.
                changeView(l);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        seek = root.findViewById(R.id.seek);
        // Progress counts kilometres from zero: 2000 m gives 2000 / 1000 - 1 = 1.
        seek.setProgress(this.meters / 1000 - 1);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar s) {
                // Only releasing the thumb reloads; dragging just updates the label.
                setNearMeMeters(s.getProgress());
            }

            public void onProgressChanged(SeekBar s, int progress, boolean fromTouch) {
                // Progress 0 reads as 1 km, matching the +1 in setNearMeMeters.
                changeNearMeText(progress + 1);
            }

            public void onStartTrackingTouch(SeekBar s) {
            }
        });

        txtNear = root.findViewById(R.id.txtNearMeInfo);
        txtNear.setText((this.meters / 1000) + TrackingData.getDistanceStringK());

        root.findViewById(R.id.imgClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // крестик закрытия ближней палитры
        root.findViewById(R.id.imgCloseProxomity).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setProximity(false);
            }
        });

        final View btnMenu = root.findViewById(R.id.imgMenu);
        btnMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(btnMenu);
            }
        });

        imgToogle = root.findViewById(R.id.imgToogle);
        imgToogle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });

        list = super.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showItem(position);
            }
        });

        proximity = root.findViewById(R.id.frameProximity);
        wait = root.findViewById(R.id.frameWait);

        listFrame = (ScrollView) root.findViewById(R.id.listFrame);

        // The wait panel shows and the list stays hidden until showData receives the first
        // results.
        setWait(true);
    }

    /**
     * Нажали по спинеру
     */
    private void changeView(long l) {

        // результатов поиска нет
        if (this.searchResults == null) {
            // Before the first LoaderTask finishes there is nothing to switch between, so a
            // spinner change is ignored; showData later reads the spinner's selection itself.
            return;
        }

        // получаем значение
        SearchResults.SearchTypeEnum type = SearchResults.SearchTypeEnum.fromId(l);
        // получаем адаптер
        SearchBaseAdapter adapter = searchResults.get(type);
        // показываем результаты поиска
        showData(adapter);
    }

    /* Показ меню результатов */

    private void showMenu(View view) {

        // The menu is rebuilt on every press so the proximity item and the Adventures-only sort
        // items follow the current state.
        PopupMenu popupMenu = new PopupMenu(this.map, view);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                menuAction(item.getItemId());
                return true;
            }
        });

        Menu menu = popupMenu.getMenu();

        addMenu(menu, R.id.action_search, R.string.action_search_new);

        if (this.showProximity) {
            addMenu(menu, R.id.action_proximity_hide, R.string.action_proximity_hide);
        } else {
            addMenu(menu, R.id.action_proximity_show, R.string.action_proximity_show);
        }

        addMenu(menu, R.id.action_sort_name, R.string.menu_sort_name);
        addMenu(menu, R.id.action_sort_distance, R.string.menu_sort_distance);
        addMenu(menu, R.id.action_sort_type, R.string.menu_sort_type);

        if (this.searchType == SearchResults.SearchTypeEnum.Adventures) {
            addMenu(menu, R.id.action_sort_length, R.string.menu_sort_length);
            addMenu(menu, R.id.action_sort_difficulty, R.string.menu_sort_difficulty);
        }

        popupMenu.show();
    }

    /**
     * Добавить item в меню
     */
    private void addMenu(Menu menu, int idFor, int titleFor) {
        int size = menu.size();
        // Giving each item the order after those already added keeps menu order equal to call
        // order, all in group 1.
        menu.add(1, idFor, size + 1, titleFor);
    }

    private void menuAction(int action_id) {

        if (action_id == R.id.action_search) {
            newSearch();
        }

        if (action_id == R.id.action_proximity_hide) {
            setProximity(false);
        } else if (action_id == R.id.action_proximity_show) {
            setProximity(true);
        } else if (action_id == R.id.action_sort_name) {
            sort(SearchType.SortTypeEnum.Name);
        } else if (action_id == R.id.action_sort_distance) {
            sort(SearchType.SortTypeEnum.Distance);
        } else if (action_id == R.id.action_sort_type) {
            sort(SearchType.SortTypeEnum.Type);
        } else if (action_id == R.id.action_sort_difficulty) {
            sort(SearchType.SortTypeEnum.Difficulty);
        } else if (action_id == R.id.action_sort_length) {
            sort(SearchType.SortTypeEnum.Length);
        }
    }

    // показываем окно поиска
    private void newSearch() {
        // The proximity panel is closed and, after map.search() has been called, the sheet is
        // hidden.
        this.setProximity(false);
        if (map != null) {
            map.search();
        }
        this.hide();
    }

    // сортировка списка
    private void sort(sollerix.lib.search.SearchType.SortTypeEnum type) {
        // результаты еще не загружены
        if (this.searchResults == null) {
            // Sorting before any results exist does nothing.
            return;
        }
        // The category on screen, set in showData, goes along with the chosen order.
        this.searchResults.sort(type, this.searchType);
    }


    /* Ближняя палитра */

    private void setProximity(boolean show) {
        // Flag first, then formOutlook, which shows or hides the panel and shrinks the list by the
        // panel's height.
        this.showProximity = show;
        formOutlook();
    }

    private void changeNearMeText(int value) {
        txtNear.setText(value + TrackingData.getDistanceStringK());
    }

    private void setNearMeMeters(int value) {
        // E.g. progress 4 becomes 5000 m here and 5 km on the label and in lastSearch.
        this.meters = (value + 1) * 1000;
        changeNearMeText(value + 1);
        if (this.lastSearch != null) {
            // The radius is stored in kilometres, which search() turns straight into metres.
            this.lastSearch.setRadiusValue(value + 1);
        }
        // The reload reads the fields, not lastSearch, so the new radius reaches LoaderTask
        // through meters.
        this.setWait(true);
        new LoaderTask(this).execute();
    }

    /**
     * Задать точный поиск
     */
    public void search(SearchType sear) {
        this.setWait(true);
        this.lastSearch = sear;
        // Records the point this search is centred on; setLastCenterPoint later measures map moves
        // from it.
        this.lastSearch.setLastPoint(sear.getPoint());
        // With no adapter, onOrientationChange and showItem ignore events until the new results
        // are shown.
        this.adapter = null;
        this.textToSearch = sear.getText();
        this.seek.setMax(sear.getRadiusMax());
        // E.g. a radius value of 3 puts the bar at progress 2 and meters at 3000.
        this.seek.setProgress(sear.getRadiusValue() - 1);
        this.useGps = sear.getUseGps();
        this.meters = sear.getRadiusValue() * 1000;
        // Expanded before loading, so the wait panel is visible while LoaderTask runs.
        this.expand();
        new LoaderTask(this).execute();
    }

    /**
     * Задаем последнюю точку, если поиск был по точке, а не по GPS
     */
    public void setLastCenterPoint(TrackPoint point) {
        // Acts only while a search exists, the radius is non-zero and the sheet is expanded.
        if (this.lastSearch == null || this.meters == 0 || this.viewType != ViewEnum.Expanded) {
            return;
        }

        // менем координаты поиска на центр экрана
        this.lastSearch.setUseGps(false);

        // поиск начинается сначала
        TrackPoint lastPoint = lastSearch.getLastPoint();
        // lastSearch was switched to screen-centre mode just above, and stays switched even when
        // the check below ends the call; the distance is taken from the centre of the previous
        // search.
        float dist = lastPoint.distanceTo(point);


        // A move of 1500 keeps the current list; a move of 2500 reruns the search.
        if (dist < 2000) { // если текущая точка и точка последнего поиска в пределах 2 км, нет смысла
            return;
        }

        // Запускаем поиск
        this.search(this.lastSearch);
    }


    /* Работа с окном */

    private void toggle() {
        // Posted 100 ms later on the main thread instead of running inside the click.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toogleInner();
            }
        }, 100);
    }

    private void close() {
        // Hides 250 ms later on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, 250);
    }

    private void toogleInner() {
        // A Hidden sheet ignores the toggle button.
        if (this.viewType == ViewEnum.Collapsed) {
            this.expand();
        } else if (this.viewType == ViewEnum.Expanded) {
            this.collapse();
        }
    }

    @Override
    public void hide() {
        // Each state change is guarded, so repeated calls do not resend listener events.
        if (this.viewType == ViewEnum.Hidden) {
            return;
        }
        this.viewType = ViewEnum.Hidden;
        // onHide also stops orientation updates.
        this.onHide();
    }


    @Override
    public void collapse() {
        if (this.viewType == ViewEnum.Collapsed) {
            return;
        }
        this.viewType = ViewEnum.Collapsed;
        // setProximity already calls formOutlook with viewType set to Collapsed; the next line
        // calls it again.
        this.setProximity(false); // если собрали, то скрываем близжний поиск
        this.formOutlook();
        this.onCollapsed();
    }

    @Override
    public void expand() {
        if (this.viewType == ViewEnum.Expanded) {
            return;
        }
        this.viewType = ViewEnum.Expanded;
        // formOutlook reads viewType, so the state is set before it runs, here and in collapse.
        this.formOutlook();
        this.onExpanded();
    }

    @Override
    public TypeEnum getType() {
        return TypeEnum.Search;
    }

    @Override
    public ViewEnum getViewType() {
        return this.viewType;
    }

    @Override
    public ViewEnum getPreviousViewType() {
        return this.previousViewType;
    }

    @Override
    public void setPreviousViewType(ViewEnum value) {
        this.previousViewType = value;
    }

    @Override
    public void setListener(OnControlEvents listen) {
        this.listener = listen;
    }

    @Override
    public void reset() {
    }

    public void onHide() {
        // Stopped before the listener check so sensor updates end even with no listener set.
        this.orientation.stop();
        if (listener == null) {
            return;
        }
        listener.onHide();
    }

    public void onCollapsed() {
        this.orientation.start();
        if (listener == null) {
            return;
        }
        listener.onCollapsed();
    }

    public void onExpanded() {
        this.orientation.start();
        if (listener == null) {
            return;
        }
        listener.onExpanded();
    }

    /* Данные */

    /**
     * асинхронно загружаем результаты поиска
     */
    private static class LoaderTask extends AsyncTask<Void, Void, SearchResults> {

        /**
         * A static class with an explicit reference to the dialog, whose fields it reads when the
         * background step runs.
         */
        private final SearchBottomDialog currentDialog;

        public LoaderTask(SearchBottomDialog parent){
            super();
            this.currentDialog = parent;
        }

        @Override
        protected SearchResults doInBackground(Void... voids) {
            // Reads map, text, GPS flag and radius from the dialog as they are when the work runs;
            // results always start sorted by distance.
            return new SearchResults(currentDialog.map, currentDialog.textToSearch, currentDialog.useGps, currentDialog.meters, SearchType.SortTypeEnum.Distance);
        }

        @Override
        protected void onPostExecute(SearchResults results) {
            // showData replaces the list and expands the sheet.
            currentDialog.showData(results);
        }
    }

    private void showData(SearchResults results) {
        // Stored before the spinner check, so changeView and sort can use them even when nothing
        // is shown.
        this.searchResults = results;
        Object obj = this.spinner.getSelectedItem();
        // If the spinner selection is not a SearchTypeEnum, no adapter is shown and the wait panel
        // stays up.
        if (obj instanceof SearchResults.SearchTypeEnum) {
            this.showData(this.searchResults.get((SearchResults.SearchTypeEnum) obj));
        }
    }

    private void showData(SearchBaseAdapter base) {
        // The adapter's category drives the sort items showMenu offers.
        searchType = base.getSearchType();
        this.adapter = base;
        // The new adapter gets the current heading at once instead of waiting for the next
        // orientation change.
        this.adapter.setRotation(this.orientation.getValue());
        list.setAdapter(this.adapter);
        listFrame.scrollTo(0, 0);
        if (this.adapter.getCount() > 0) {
            // A first row is selected only when there is one.
            list.requestFocusFromTouch();
            list.setSelection(0);
        }
        this.setWait(false);
        // expand does nothing if the sheet is already expanded, as it is after search().
        this.expand();
    }

    private void setWait(boolean value) {
        if (value) {
            // The wait panel and the list are never visible together.
            wait.setVisibility(View.VISIBLE);
            listFrame.setVisibility(View.GONE);
        } else {
            wait.setVisibility(View.GONE);
            listFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onShowAdventure(Adventure adventure) {
        // Не используется
    }

    @Override
    public void onShowInfo(Adventure adventure) {
        // Не используется
    }

    @Override
    public void onShowOnMap(Poi poi) {
        // Не используется
    }

    /* Ориентация */

    @Override
    public void onOrientationChange(final float value) {
        // An early exit before posting; the posted code checks again because search() can clear
        // the adapter before it runs.
        if (this.adapter == null) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.setRotation(value);
                }
            }
        });
    }

    // форма окна
    private void formOutlook() {
        // стрелка
        if (this.viewType == ViewEnum.Expanded) {
            // The arrow points down when expanded and up otherwise.
            imgToogle.setImageResource(R.drawable.ic_popup_btn_down);
        } else {
            imgToogle.setImageResource(R.drawable.ic_popup_btn_up);
        }
        // ближний поиск
        if (this.showProximity) {
            proximity.setVisibility(View.VISIBLE);
        } else {
            proximity.setVisibility(View.GONE);
        }
        // размер окна
        if (this.screenHeight == 0) {
            // Screen height is read once and cached; View.getDisplay returns null while the view
            // is detached, so this needs an attached sheet.
            Display d = super.getDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);
            this.screenHeight = metrics.heightPixels;
        }
        ViewGroup.LayoutParams layout = root.getLayoutParams();

        // Collapsed shows only the top bar at its measured height; until onMeasure has measured
        // it, a collapsed sheet falls through and is sized like Hidden below.
        if (this.viewType == ViewEnum.Collapsed && this.heightTop != 0) {
            layout.height = this.heightTop;
            root.setLayoutParams(layout);
            return;
        }

        layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (this.listFrame != null) {
            int height;
            if (this.viewType == ViewEnum.Expanded) {
                // E.g. on a 1920 px screen, expanded gives 1920 / 3.2 = 600 px and other states
                // 1920 / 5.0 = 384 px, each less the proximity panel height while it shows.
                height = (int) (this.screenHeight / 3.2);
            } else {
                height = (int) (this.screenHeight / 5.0);
            }
            if (this.showProximity) {
                height = height - this.heightProximity;
            }
            ViewGroup.LayoutParams layoutList = this.listFrame.getLayoutParams();
            layoutList.height = height;
            this.listFrame.setLayoutParams(layoutList);
            // The wait panel takes the list's height so swapping them in setWait keeps the sheet
            // size.
            if (this.wait != null) {
                ViewGroup.LayoutParams layoutWait = this.wait.getLayoutParams();
                layoutWait.height = height;
                this.wait.setLayoutParams(layoutWait);
            }
        }
    }

    /*
     * Пока размеры блоков неизвестны, вычисляем их после раскладки окна
     */
    @Override
    protected void onMeasure(int width, int height) {
        super.onMeasure(width, height);

        // Heights can only be read after layout, so a one-shot layout listener records them; once
        // a height is known, no listener is added again.
        if (this.heightTop == 0) {
            final View top = super.findViewById(R.id.frameTop);
            if (top != null) {
                final ViewTreeObserver observer = top.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed on its first call so the height is taken once.
                            top.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            heightTop = top.getHeight();
                        }
                    });
                }
            }
        }

        // The same for the proximity panel, whose height formOutlook subtracts from the list; if
        // the panel is GONE at that layout it reads 0 and a later measure tries again.
        if (this.heightProximity == 0) {
            final View proximity = super.findViewById(R.id.frameProximity);
            if (proximity != null) {
                final ViewTreeObserver observer = proximity.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            proximity.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            heightProximity = proximity.getHeight();
                        }
                    });
                }
            }
        }
    }

    /**
     * Нажали на позицию в списке
     */
    private void showItem(int pos) {
        // нет списка или неизвестна карта, выходим
        if (this.adapter == null || this.map == null) {
            // Clicks before any results, or without an ActivityMap, do nothing.
            return;
        }
        Object item = this.adapter.getItem(pos);
        if (item == null) {
            return;
        }
        // в зависимости от типа, нажали на точку
        if (item instanceof Poi) {
            // Each recognised type turns off compass auto-centring before the map shows it; other
            // item types are ignored.
            this.map.disableAutoCenterCompass();
            this.map.showPoi((Poi) item, true);
        } else if (item instanceof Adventure) {
            this.map.disableAutoCenterCompass();
            // The adventure's loadInfo(false) result is passed, not the list item itself.
            this.map.onTapShowAdventure(((Adventure) item).loadInfo(false));
        } else if (item instanceof WayPoint) {
            this.map.disableAutoCenterCompass();
            this.map.selectWayPoint(((WayPoint) item));
        }
    }

    @Override
    public View getView() {
        // The sheet is its own view.
        return this;
    }

}
