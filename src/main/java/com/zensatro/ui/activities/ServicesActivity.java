/*
 * Shows a service catalog with a detail page and a shopping cart, all in one screen made of three
 * layouts that replace each other: list, detail and cart. The catalog comes from a web service and
 * reaches setResponse, which fills the catalog adapter. The cart itself lives in the app database.
 * Each time the cart view opens, it rebuilds its in-memory list by matching database rows to
 * services already in the loaded catalog. Sending an order posts the cart, clears it, fetches the
 * new invoice and opens the payment screen. The back key and finish() step back from the detail or
 * cart view to the list before the activity really closes.
 */
package com.zensatro.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.InvoicingService;
import com.zensatro.controller.services.ServicesService;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Invoice;
import com.zensatro.model.InvoiceId;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.ServiceExtended;
import com.zensatro.ui.components.CustomButton;
import com.zensatro.ui.components.ServiceListAdapter;
import com.zensatro.util.MessagesUtils;
import com.zensatro.util.StringsUtils;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Activity to manage services view, with purchase and shopping cart
 *
 */
public class ServicesActivity extends AbstractMenuActivity implements WsCallBack {

    /**
     * Action-bar views inflated once in onCreate and reused. The header buttons are swapped as the
     * visible layout changes.
     */
    private RelativeLayout shoppingCartButton;
    private ImageButton clearCart;
    private Button loginButton;

    /**
     * Adapter for the catalog. Its list stays null or empty until the catalog response arrives,
     * and getService searches it.
     */
    private ServiceListAdapter serviceListAdapter = null;
    /**
     * Adapter for the cart list. Its backing list is cartList, which showShoppingCartList rebuilds
     * from the database.
     */
    private ServiceListAdapter shoppingCartListAdapter = null;
    private SwipeListView shoppingCartListView = null;
    /**
     * Stays true until the swipe-hint animation has played once on a non-empty cart.
     */
    private boolean showAnimate = true;
    /**
     * The service shown in the detail view, or null while the list is shown. addToCart adds it,
     * and showShoppingCartIcon checks it for null.
     */
    private ServiceExtended actualService;
    /**
     * One entry per unit in the cart, so a service stored with count 3 appears three times.
     */
    private ArrayList<ServiceExtended> cartList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        initMenu();

        showHeaderImage();

        setTabTitle((TextView) findViewById(R.id.txtTitle), "services");

        LayoutInflater inflater = (LayoutInflater) super.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent so they stay detached. addActionButton attaches them later.
        shoppingCartButton = (RelativeLayout) inflater.inflate(R.layout.shopping_cart_button, null);
        clearCart = (ImageButton) inflater.inflate(R.layout.clear_cart_button, null);
        loginButton = (Button) inflater.inflate(R.layout.login_button, null);

        //Refresh the item cart badge
        refreshBadge();
        //Set the actual view adapter. Shopping cart in invisible by default and the catalog is empty
        serviceListAdapter = new ServiceListAdapter(this, false);

        ListView listView = (ListView) findViewById(R.id.listServices);
        if (listView != null) {
            listView.setAdapter(serviceListAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {

                    // The clicked catalog entry. Opening its detail also sets actualService.
                    ServiceExtended service = (ServiceExtended) adapter.getItemAtPosition(index);
                    showDetail(service);
                }

            });
        }

        shoppingCartListView = (SwipeListView) findViewById(R.id.listServicesShoppingCart);

        final BaseSwipeListViewListener swipeListener = new BaseSwipeListViewListener() {

            /* (non-Javadoc)
             * @see com.fortysevendeg.swipelistview.BaseSwipeListViewListener#onOpened(int, boolean)
             */
            @Override
            public void onOpened(int position, boolean toRight) {
                // Counts the rows that are open, so swipingItem goes false only when the last open
                // row closes. For example, two open rows closing one by one give 2 to 1 (still
                // swiping) and then 0 (not swiping).
                swipingItem = true;
                swipeAmount++;
            }

            /* (non-Javadoc)
             * @see com.fortysevendeg.swipelistview.BaseSwipeListViewListener#onClosed(int, boolean)
             */
            @Override
            public void onClosed(int position, boolean fromRight) {

                swipeAmount--;
                if (swipeAmount == 0) {
                    swipingItem = false;
                }
            }

            @Override
            public void onClickBackView(int position) {
                shoppingCartListView.closeAnimate(position);
            }

        };

        shoppingCartListView.setSwipeListViewListener(swipeListener);


        //Set the actual shopping cart adapter.
        shoppingCartListAdapter = new ServiceListAdapter(this, true);
        cartList = new ArrayList<ServiceExtended>();
        shoppingCartListAdapter.setServiceList(cartList);
        if (shoppingCartListView != null) {

            shoppingCartListView.setAdapter(shoppingCartListAdapter);

            BaseSwipeListViewListener listener = new BaseSwipeListViewListener() {
                @Override
                public void onClickFrontView(int position) {
                    // Tapping a cart row's front view slides it open to show its back view.
                    // Tapping the back view closes it again.
                    shoppingCartListView.openAnimate(position);
                }

                @Override
                public void onClickBackView(int position) {
                    shoppingCartListView.closeAnimate(position);
                }

            };
            shoppingCartListView.setSwipeListViewListener(listener);
        }

        // Anonymous users get a login button right away. Once the catalog loads,
        // showShoppingCartIcon rebuilds the header buttons.
        if (!ZensaTroClient.getInstance().isAuthenticated()) {
            addActionButton(loginButton);
        }

        // The spinner stays up until setResponse hides it, whether the response is valid or not.
        showSpinner(this);
        //Request catalog...
        ServicesService.getCatalog(this, this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void doAfterRefresh(Object object) {
        // Handles only a ServiceExtended array. Any other result type throws ClassCastException
        // and is dropped, leaving the current catalog unchanged.
        if (object != null) {
            try {
                List<ServiceExtended> serviceList = Arrays.asList((ServiceExtended[]) object);
                serviceListAdapter.setServiceList(serviceList);
                serviceListAdapter.notifyDataSetChanged();
            } catch (ClassCastException e) {
                // Results of another type are ignored
            }
        }
    }

    @Override
    public void onResume() {
        // When the cart view was visible before the pause, it is reloaded from the database,
        // because the stored cart may have changed meanwhile (after paying, for example).
        if (hasEnabledShoppingCart() && this.findViewById(R.id.layoutShoppingCartList).getVisibility() == View.VISIBLE) {
            showShoppingCartList();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Open the shopping cart view
     *
     * @param view Events' view
     */
    public void showShoppingCart(View view) {
        // Opens the cart only once a catalog list exists, since showShoppingCartList resolves
        // every cart row against that list.
        if (serviceListAdapter != null && serviceListAdapter.getServiceList() != null) {
            showShoppingCartList();
        }
    }

    @Override
    public void setResponse(ResponseModel response) {
        // The spinner is hidden first so it also disappears on an invalid or empty response.
        hideSpinner(this);
        if (response.isValid() && response.getResult() != null) {
            List<ServiceExtended> serviceList = Arrays.asList((ServiceExtended[]) (response.getResult()));
            serviceListAdapter.setServiceList(serviceList);
            serviceListAdapter.notifyDataSetChanged();
            // Header buttons are rebuilt only after a valid catalog, swapping the early login
            // button for the cart button when the cart is enabled.
            showShoppingCartIcon();
        }
    }

    @Override
    public void finish() {
        // Acts as a back step. From detail or cart it returns to the list, and only from the list
        // does the activity really finish. onBackPressed routes the back key here.
        if (findViewById(R.id.layoutDetail).getVisibility() == View.VISIBLE) {
            showList();
        } else if (findViewById(R.id.layoutShoppingCartList).getVisibility() == View.VISIBLE) {
            // Closes any swiped-open rows so the cart looks normal the next time it is shown.
            shoppingCartListView.closeOpenedItems();
            showList();
        } else {
            super.finish();
        }
    }

    private void showList() {
        setTabTitle((TextView) findViewById(R.id.txtTitle), "services");

        // Clearing actualService here tells showShoppingCartIcon that the list is visible, which
        // allows the login button.
        actualService = null;
        findViewById(R.id.layoutList).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutDetail).setVisibility(View.GONE);
        findViewById(R.id.layoutShoppingCartList).setVisibility(View.GONE);

        showShoppingCartIcon();

        showMenuButton();
    }

    private void showShoppingCartIcon() {
        // Clears every header button and then adds at most one. The cart button wins when the cart
        // is enabled. Otherwise the login button appears only for an anonymous user on the list
        // view.
        removeAllActionButtons();
        if (hasEnabledShoppingCart()) {
            refreshBadge();
            // Full height so the cart button and its badge fill the header bar.
            RelativeLayout.LayoutParams paramsCart = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            addActionButton(shoppingCartButton, paramsCart);
        } else if (!ZensaTroClient.getInstance().isAuthenticated() && actualService == null) {
            addActionButton(loginButton);
        }
    }

    /* (non-Javadoc)
     * @see com.zensatro.ui.activities.AbstractMenuActivity#doAfterLogin()
     */
    @Override
    public void doAfterLogin() {
        // After a login the header changes only on the list view. The detail and cart views keep
        // their current buttons.
        if (findViewById(R.id.layoutList).getVisibility() == View.VISIBLE) {
            showShoppingCartIcon();
        }
        super.doAfterLogin();
    }

    private boolean showAddToCartButton() {
        // False for an authenticated vendor, no matter the app setting. Anyone else gets the
        // button only when the application description enables a shopping cart.
        return (!(ZensaTroClient.getInstance().isAuthenticated() && ZensaTroClient.getInstance().isVendor())
                && ZensaTroClient.getInstance().getApplicationDescription().hasShoppingCart());
    }

    private void showDetail(ServiceExtended service) {

        setTabTitle((TextView) findViewById(R.id.txtTitle), getString(R.string.services_item_detail));

        actualService = service;
        findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutList).setVisibility(View.GONE);
        findViewById(R.id.layoutShoppingCartList).setVisibility(View.GONE);

        Button addToCartButton = (Button) findViewById(R.id.btnAddToCart);
        // The button also needs the service's own cart flag, so a catalog can mix buyable and
        // non-buyable services.
        if (showAddToCartButton() && service.isShopping_cart_enabled()) {
            addToCartButton.setVisibility(View.VISIBLE);
        } else {
            addToCartButton.setVisibility(View.GONE);
        }

        TextView name = (TextView) findViewById(R.id.txtServiceName);
        TextView price = (TextView) findViewById(R.id.txtServicePrice);
        TextView description = (TextView) findViewById(R.id.txtDescription);
        ImageView image = (ImageView) findViewById(R.id.imgServiceLarge);

        // Clears the previous service's picture so it doesn't show while the loader fetches the
        // new one.
        image.setImageBitmap(null);
        // Loads the picture
        if (service.getImages() == null || StringsUtils.isEmpty(service.getImages().getLarge())) {
            image.setVisibility(View.GONE);
        } else {
            // Loaded asynchronously by the shared ImageLoader.
            ImageLoader.getInstance().displayImage(service.getImages().getLarge(), image);
            image.setVisibility(View.VISIBLE);
        }

        name.setText(service.getName());
        if (service.hasPrice()) {
            price.setText(service.getPriceAsCurrency());
            findViewById(R.id.layoutPriceDetail).setVisibility(View.VISIBLE);
            findViewById(R.id.linePriceDetail).setVisibility(View.VISIBLE);
        } else {
            price.setText("");
            // INVISIBLE rather than GONE, so the price row keeps its space and the layout doesn't
            // shift between priced and unpriced services.
            findViewById(R.id.layoutPriceDetail).setVisibility(View.INVISIBLE);
            findViewById(R.id.linePriceDetail).setVisibility(View.INVISIBLE);
        }

        description.setText(service.getDescription());

        // The detail view shows the cart button (or nothing) plus a back button.
        removeAllActionButtons();
        showShoppingCartIcon();
        showBackButton();
    }

    // Show shopping cart view loading the items from DB
    private void showShoppingCartList() {
        findViewById(R.id.layoutDetail).setVisibility(View.GONE);
        findViewById(R.id.layoutList).setVisibility(View.GONE);
        findViewById(R.id.layoutShoppingCartList).setVisibility(View.VISIBLE);
        // Each cart-view opening reloads from the database, so a change made here and the cart
        // stay in step.
        findViewById(R.id.btnSendOrder).setVisibility(View.VISIBLE);

        //Load from DB

        Cursor c = Application.getInstance().getDbHelper().getShoppingCartItems();
        cartList.clear();
        if (c.moveToFirst()) {
            do {
                // Each row holds a service id and a quantity. A row with count 2 adds two
                // references to the same catalog object.
                int serviceId = c.getInt(c.getColumnIndex("serviceID"));
                int count = c.getInt(c.getColumnIndex("count"));
                ServiceExtended service = this.getService(serviceId);

                // Rows whose service id isn't in the loaded catalog are skipped, so they never
                // appear in the list. They still count for the Clear and Send buttons, which
                // depend only on the cursor having rows.
                if (service != null) {
                    for (int i = 0; i < count; i++) {
                        cartList.add(service);
                    }
                }
            } while (c.moveToNext());
            clearCart.setEnabled(true);
            findViewById(R.id.btnSendOrder).setEnabled(true);
        } else {
            clearCart.setEnabled(false);
            findViewById(R.id.btnSendOrder).setEnabled(false);
        }
        // The cursor is closed after reading, on both the empty and the non-empty branch.
        c.close();

        shoppingCartListAdapter.notifyDataSetChanged();

        // The swipe hint plays after a 500 ms delay, and only while showAnimate is still true. The
        // runnable turns the flag off, so the hint runs once per activity instance.
        if (shoppingCartListAdapter.getServiceList().size() > 0 && showAnimate) {
            Runnable r = new Runnable() {
                public void run() {

                    // Animates the first row to hint that rows can be swiped.
                    shoppingCartListView.simulateAnimate(0);
                    showAnimate = false;
                }
            };

            Handler h = new Handler();
            h.postDelayed(r, 500);
        }

        // The cart view's header has the clear button and a back button instead of the cart icon.
        removeAllActionButtons();
        addActionButton(clearCart);
        showBackButton();
    }

    @Override
    public Object[] getRefreshParams() {
        // The refresh call takes no extra parameters.
        return null;
    }

    public void addToCart(View view) {
        // Anonymous users are sent to login instead of adding to the cart. The add itself is
        // stored only in the database, and the badge reads it back.
        if (ZensaTroClient.getInstance().isAuthenticated()) {
            Application.getInstance().getDbHelper().addShoppingCartItem(actualService);
            refreshBadge();
            // Returns to the catalog after adding. The stored cart is shown only when the cart
            // view is opened.
            showList();
        } else {
            login(null);
        }
    }

    public void sendOrder(View view) {
        if (shoppingCartListAdapter != null) {
            if (!shoppingCartListAdapter.getServiceList().isEmpty()) {
                final CustomButton sendOrder = (CustomButton) findViewById(R.id.btnSendOrder);
                // Disabled while the order is in flight so repeated taps can't send the same cart
                // twice. It is enabled again when the order response arrives, whatever its
                // outcome.
                sendOrder.setEnabled(false);
                showSpinner(this);
                //Send the new order to the WS
                ServicesService.sendOrder(new WsCallBack() {

                    @Override
                    public void setResponse(ResponseModel response) {
                        sendOrder.setEnabled(true);
                        if (response.isValid()) {
                            // The cart is emptied in the database and in memory as soon as the
                            // order is accepted, before the invoice request.
                            removeAllItems();
                            //Request the invoice to pay it inmediately
                            InvoicingService.requestInvoiceById(new WsCallBack() {

                                @Override
                                public void setResponse(ResponseModel response) {
                                    // If the invoice request fails, the spinner goes away but the
                                    // user stays in the app with no message. The order is already
                                    // sent and the cart is empty.
                                    hideSpinner(ServicesActivity.this);
                                    if (response.isValid()) {
                                        showList();
                                        Intent intent = new Intent(ServicesActivity.this, PayInvoiceActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        // Passes the fetched invoice to the payment screen in the
                                        // Intent's extras.
                                        intent.putExtra("invoice", (Invoice) response.getResult());
                                        startActivity(intent);
                                    }
                                }
                            }, "" + ((InvoiceId) response.getResult()).getInvoice_id(), ServicesActivity.this);
                        } else {
                            hideSpinner(ServicesActivity.this);
                            MessagesUtils.showAlertDialog(ServicesActivity.this, R.string.services_error_buy_cart_message);
                        }
                    }
                }, shoppingCartListAdapter.getServiceList(), this);
            }
        }
    }

    public void clearCart(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through Yes, which empties the cart, or No.
        builder.setMessage(R.string.services_shopping_cart_delete_all_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeAllItems();
                    }
                })
                .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    private void removeAllItems() {
        // Clears the stored cart and then the adapter's in-memory list. Both must be cleared, or
        // the next cart-view load or the open list would disagree.
        Application.getInstance().getDbHelper().deleteAllItems();
        shoppingCartListAdapter.getServiceList().clear();
        shoppingCartListAdapter.notifyDataSetChanged();
        showList();
    }

    private void refreshBadge() {
        // The badge is updated only when the cart is enabled.
        if (hasEnabledShoppingCart()) {
            int items = Application.getInstance().getDbHelper().countShoppingCartItems();
            //The item cart badge
            TextView itemsView = (TextView) shoppingCartButton.findViewById(R.id.shoppingCartItems);
            // A count of 0 hides the badge but keeps its space. For example, 3 items show the text
            // "3".
            if (items > 0) {
                itemsView.setText("" + items);
                itemsView.setVisibility(View.VISIBLE);
            } else {
                itemsView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void deleteItem(View view) {

        // The tag is the row's position in the cart list. Because units are repeated, any position
        // belonging to a service resolves to that same service object.
        int idx = (Integer) view.getTag();
        ServiceExtended service = shoppingCartListAdapter.getServiceList().get(idx);

        Application.getInstance().getDbHelper().deleteItem(service);

        // Reloads the cart from the database so positions and counts match what is stored after
        // the delete.
        showShoppingCartList();

        // Closes swiped rows, because a rebuilt list may have shifted them to other positions.
        shoppingCartListView.closeOpenedItems();

        // An empty cart closes the cart view and returns to the catalog.
        if (shoppingCartListAdapter.getServiceList().size() == 0) {
            showList();
        }
    }

    private ServiceExtended getService(int serviceId) {
        ServiceExtended serviceFounded = null;
        ServiceExtended service;
        // A linear search over the loaded catalog by id. It returns null when no catalog entry has
        // that id.
        for (Iterator<ServiceExtended> iterator = serviceListAdapter.getServiceList().iterator(); iterator.hasNext(); ) {
            service = iterator.next();
            if (service.getId() == serviceId) {
                serviceFounded = service;
                break;
            }
        }

        return serviceFounded;
    }
}
