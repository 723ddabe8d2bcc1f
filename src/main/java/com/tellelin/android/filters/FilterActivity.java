package com.tellelin.android.filters;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tellelin.android.R;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.asynctasks.CustomerWSAsyncTasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses what the lists show: a super operator first picks a customer, then anyone picks groups.
 * Saving keeps the choice in FilterManager and returns.
 */
public class FilterActivity extends AppCompatActivity implements GroupsFragment.OnGroupsFragmentInteractionListener,
        GetCustomersListener {

    private View loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        loadingIndicator = findViewById(R.id.loadingIndicator);
        if (savedInstanceState == null) {
            if (UserManager.getInstance(this).isUserInRoleSuperOperator()) {
                setTitle(R.string.app_customers_name);
                onListStartingRefresh();
                new CustomerWSAsyncTasks(this).getAllCustomers(this);
            } else {
                showGroups(null);
            }
        }
    }

    @Override
    public void handleGetMyCustomers(final List<OrganizationGroupTreeTO> customers) {
        onListEndingRefresh();
        List<String> names = new ArrayList<>();
        for (OrganizationGroupTreeTO customer : customers) {
            names.add(customer.getName());
        }
        final ViewGroup container = findViewById(R.id.filterContainer);
        ListView list = (ListView) getLayoutInflater().inflate(R.layout.fragment_customers_list, container, false);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.list_item_filter_customer, R.id.filter_content_text_view, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            container.removeAllViews();
            showGroups(customers.get(position));
        });
        container.addView(list);
    }

    private void showGroups(@Nullable OrganizationGroupTreeTO customer) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.filterContainer, GroupsFragment.newInstance(1, customer))
                .commit();
    }

    @Override
    public void onListStartingRefresh() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onListEndingRefresh() {
        loadingIndicator.setVisibility(View.GONE);
    }

    @Override
    public void forceClose() {
        finish();
    }

    @Override
    public void onGroupsSelected(@Nullable OrganizationGroupTreeTO selectedCustomer,
                                 @Nullable List<OrganizationGroupTreeTO> selectedGroup) {
        FilterManager.getInstance(this).setSelection(selectedCustomer, selectedGroup);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
