/*
 * Lists invoices with a paid or unpaid marker and narrows them with a text filter. setInvoices
 * stores one array as both the full source and the displayed array, and it counts the unpaid
 * entries. The filter builds a new displayed array from the full source, so clearing the filter
 * text restores every invoice. Rows, getItem and getInvoice read the displayed array, so positions
 * follow the filtered order. The user role from the client singleton decides whether rows and
 * filtering use the description or the customer name.
 */
package com.zensatro.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Invoice;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the invoice list
 */
public class InvoicesListAdapter extends BaseAdapter implements Filterable {

    /**
     * Holds the full set last passed to setInvoices. Filtering always starts from this array,
     * never from the displayed one.
     */
    Invoice[] originalInvoicesArray = new Invoice[0];
	Invoice[] invoices = new Invoice[0];
	private LayoutInflater inflater = null;
    /**
     * Counted over the full set, so it does not change when a filter hides invoices.
     */
    private int unpaid = 0;
    private CustomFilter customFilter;

	/**
	 * Constructor of the adapter
	 * @param context - Application context
	 */
	public InvoicesListAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Sets an array of invoices associated to the adapter
	 * @param invoices - Array of invoice
	 */
	public void setInvoices(Invoice[] invoices) {
        this.originalInvoicesArray = invoices;
		this.invoices = invoices;
        unpaid = 0;

        // The count is reset and rebuilt on each call. For example, three invoices with one paid
        // give 2.
        for(Invoice invoice:invoices) {
            if(!invoice.isPaid()) {
                unpaid++;
            }
        }

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (invoices != null) ? invoices.length : 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder viewHolder;
		
		if (row == null) {
			row = inflater.inflate(R.layout.invoice_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) row.findViewById(R.id.textLeft1);
			viewHolder.amount = (TextView) row.findViewById(R.id.textLeft2);
			viewHolder.serviceDate = (TextView) row.findViewById(R.id.textRight1);
			viewHolder.serviceTime = (TextView) row.findViewById(R.id.textRight2);
			viewHolder.paidUnpaidLine = (ImageView) row.findViewById(R.id.linePaidUnpaid);
			viewHolder.paidUnpaidIcon = (ImageView) row.findViewById(R.id.iconPaidUnpaid);
			row.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) row.getTag();
		}

		Invoice invoice = invoices[position];

        // Clients see what each invoice is for, and other roles see who it was billed to. The
        // filter below makes the same choice.
        if(ZensaTroClient.getInstance().isClient()) {
		    viewHolder.name.setText(invoice.getDescription());
        }

        else {
            viewHolder.name.setText(invoice.getCustomerName());
        }

		viewHolder.amount.setText(invoice.getSummary());
		viewHolder.serviceDate.setText(invoice.getShortDate());
		viewHolder.serviceTime.setText(invoice.getTime());
		
		if(invoice.isPaid()) {
			viewHolder.paidUnpaidLine.setImageResource(R.drawable.good_line);
			viewHolder.paidUnpaidIcon.setImageResource(R.drawable.good);
		}
		else {
			viewHolder.paidUnpaidLine.setImageResource(R.drawable.bad_line);
			viewHolder.paidUnpaidIcon.setImageResource(R.drawable.bad);
		}
		
		return row;
	}

	public Object getItem(int position) {
		return invoices[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {
		TextView name;
		TextView amount;
		TextView serviceDate;
		TextView serviceTime;
        ImageView paidUnpaidLine;
        ImageView paidUnpaidIcon;
	}

	/**
	 * Retrieves the invoice at the specified position
	 * @param position - Position
	 */
	public Invoice getInvoice(int position) {
		return invoices[position];
	}

    /**
     * Retrieves the count of unpaid invoices within the array
     * @return int
     */
    public int getUnpaid() {
        return unpaid;
    }

    @Override
    public Filter getFilter() {

        // Created on first use and then reused, so repeated getFilter calls share one filter
        // instance.
        if (customFilter== null){
            customFilter = new CustomFilter();
        }

        return customFilter;
    }

    public class CustomFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Empty text returns the full array itself, not a copy.
            if (constraint.length() == 0) {
                results.values = originalInvoicesArray;
                results.count = originalInvoicesArray.length;
            } else {
                List<Invoice> filteredInvoices = new ArrayList<Invoice>();
                // Matching is a case-insensitive substring test. Typing "SMI" keeps any invoice
                // whose lowercased name contains "smi".
                String constraintString = constraint.toString().toLowerCase();
                for (Invoice invoice : originalInvoicesArray) {
                    String name = (ZensaTroClient.getInstance().isClient() ? invoice.getDescription() : invoice.getCustomerName()).toLowerCase();
                    if (name.contains(constraintString)) {
                        filteredInvoices.add(invoice);
                    }
                }
                Invoice[] filteredInvoicesArray = filteredInvoices.toArray(new Invoice[filteredInvoices.size()]);
                results.values = filteredInvoicesArray;
                results.count = filteredInvoicesArray.length;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces only the displayed array. The full set and the unpaid count stay as they
            // were.
            invoices = (Invoice[]) results.values;
            notifyDataSetChanged();
        }
    }
}
