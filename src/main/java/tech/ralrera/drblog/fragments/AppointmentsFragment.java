/*
 * Keeps one editing screen's state in fields that every callback shares: onCreateView reads the
 * stored records into them, then wires views whose listeners change them and redraw the totals.
 * The list adapters get this fragment as their listener, so taps, ticks and count changes come
 * back through the interface methods below and change the in-memory lists. Catalogue edits are
 * written and sent at once, but the appointment and its entries are written only by save. save
 * stores the records in the order their references need, then hands each one, paired with the
 * state its own store returned, to the matching SyncHelper entry point.
 */
package tech.ralrera.drblog.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import tech.ralrera.drblog.Constants;
import tech.ralrera.drblog.ORM.DatabaseHelper;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.OnChangeOptions;
import tech.ralrera.drblog.OnSlideOptionClickListener;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.Util;
import tech.ralrera.drblog.adapter.CategoryAdapter;
import tech.ralrera.drblog.adapter.GrandAdapter;
import tech.ralrera.drblog.adapter.MakedOptionsAdapter;
import tech.ralrera.drblog.adapter.MakedOutlayOptionsAdapter;
import tech.ralrera.drblog.adapter.OptionsAdapter;
import tech.ralrera.drblog.adapter.OutlayCategoryAdapter;
import tech.ralrera.drblog.adapter.OutlayOptionsAdapter;
import tech.ralrera.drblog.adapter.PatientSearchListAdapter;
import tech.ralrera.drblog.model.Appointment;
import tech.ralrera.drblog.model.Category;
import tech.ralrera.drblog.model.FinanceCard;
import tech.ralrera.drblog.model.Income;
import tech.ralrera.drblog.model.MakedOption;
import tech.ralrera.drblog.model.MakedOutlayOption;
import tech.ralrera.drblog.model.Option;
import tech.ralrera.drblog.model.Outgoing;
import tech.ralrera.drblog.model.OutlayCategory;
import tech.ralrera.drblog.model.OutlayOption;
import tech.ralrera.drblog.model.Patient;
import tech.ralrera.drblog.synchronyzation.SyncHelper;
import tech.ralrera.drblog.synchronyzation.base.BaseItem;

/**
 * The appointment editor: patient, date, start and end time, status and colour, the performed
 * procedures and outlays with their counts, the discount and what was paid into a card. It opens
 * the appointment given to setAppointmentsId, or a new one without it. The procedure and outlay
 * catalogues are edited here too, through the swipe buttons of their rows. Every change is stored
 * locally and sent through SyncHelper.
 */
public class AppointmentsFragment extends Fragment implements OnSlideOptionClickListener, OnChangeOptions {

    /**
     * Colour values in the same order as the editor_color_names array, so one spinner position
     * names the same colour in both. initSpinners copies them into colors before it may append one
     * more.
     */
    private static final String[] COLORS = {Constants.COLOR_PICK_1, Constants.COLOR_PICK_2, Constants.COLOR_PICK_3,
            Constants.COLOR_PICK_4, Constants.COLOR_PICK_5, Constants.COLOR_PICK_6, Constants.COLOR_PICK_7,
            Constants.COLOR_PICK_8, Constants.COLOR_PICK_9, Constants.COLOR_PICK_10};

    /**
     * Local id of the appointment to edit; 0 opens a new appointment.
     */
    private int appointmentsId;
    /**
     * Stays null for a new appointment until save creates one; load sets it only when
     * appointmentsId finds a stored row.
     */
    private Appointment appointment;
    private Patient patient;
    /**
     * Finance entries of this visit as read by load. When they are null, save creates the income,
     * and creates the outgoing only if there are outlays.
     */
    private Income income;
    private Outgoing outgoing;
    /**
     * Start and end share the date picked once, and each keeps its own hour and minute. Both begin
     * at the current time, so the flags below are what tell a picked value from that default.
     */
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    /**
     * Each flag turns on when its value is loaded or picked. showDates fills only flagged fields,
     * and save refuses to run until all three are on.
     */
    private boolean dateSet, startSet, endSet;

    /**
     * Holds both saved entries with a non-zero id, loaded for this visit, and unsaved ones with id
     * 0 added by ticking; untick relies on that difference.
     */
    private final List<MakedOption> makedOptions = new ArrayList<>();
    private final List<MakedOutlayOption> makedOutlayOptions = new ArrayList<>();
    /**
     * In the same order as the card spinner's names, so the selected spinner position indexes this
     * list.
     */
    private List<FinanceCard> cards = new ArrayList<>();
    /**
     * Backing lists of the status and colour spinners; save reads them by the selected position,
     * so they must stay the same length and order as the spinner rows.
     */
    private List<String> statuses;
    private List<String> colors;
    /**
     * The category whose procedures are listed. onItemClick sets it, removing that category clears
     * it, and adding a procedure needs it.
     */
    private Category category;
    private OutlayCategory outlayCategory;

    private TextView tvPatient, tvDate, tvStartTime, tvEndTime, tvSum, tvOutlaySum, tvDebt;
    private EditText etDiscount, etPaid;
    private Spinner spStatus, spColor, spCard;
    private ListView lvOptions, lvOutlayOptions;
    private CategoryAdapter categoryAdapter;
    private OutlayCategoryAdapter outlayCategoryAdapter;
    /**
     * Replaced by onItemClick each time a category is opened; null until the first one is tapped.
     */
    private OptionsAdapter optionsAdapter;
    private OutlayOptionsAdapter outlayOptionsAdapter;
    private MakedOptionsAdapter makedOptionsAdapter;
    private MakedOutlayOptionsAdapter makedOutlayOptionsAdapter;

    public AppointmentsFragment() {
    }

    /**
     * Read by load inside onCreateView, so it has to be set before the fragment's view is created.
     */
    public void setAppointmentsId(int appointmentsId) {
        this.appointmentsId = appointmentsId;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointments, container, false);
        tvPatient = (TextView) view.findViewById(R.id.tvPatient);
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvStartTime = (TextView) view.findViewById(R.id.tvStartTime);
        tvEndTime = (TextView) view.findViewById(R.id.tvEndTime);
        tvSum = (TextView) view.findViewById(R.id.tvTotalSum);
        tvOutlaySum = (TextView) view.findViewById(R.id.tvOutlaySum);
        tvDebt = (TextView) view.findViewById(R.id.tvDebt);
        etDiscount = (EditText) view.findViewById(R.id.etDiscount);
        etPaid = (EditText) view.findViewById(R.id.etPaid);
        spStatus = (Spinner) view.findViewById(R.id.spStatus);
        spColor = (Spinner) view.findViewById(R.id.spColor);
        spCard = (Spinner) view.findViewById(R.id.spCard);
        lvOptions = (ListView) view.findViewById(R.id.lvOptions);
        lvOutlayOptions = (ListView) view.findViewById(R.id.lvOutlayOptions);

        // load runs first because initPatients shows the loaded patient and initSpinners selects
        // the loaded status, colour and card; an SQLException from any of the three skips the
        // calls after it.
        try {
            load();
            initPatients(view);
            initSpinners();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // These read no database rows and run even when loading failed.
        initDates();
        initCatalogues(view);

        // Each adapter gets this fragment as its listener, so count changes and removals come back
        // through onChangedData and onChangedDataList.
        makedOptionsAdapter = new MakedOptionsAdapter(getActivity(), makedOptions, this);
        setAdapter((ListView) view.findViewById(R.id.lvMakedOptions), makedOptionsAdapter);
        makedOutlayOptionsAdapter = new MakedOutlayOptionsAdapter(getActivity(), makedOutlayOptions, this);
        setAdapter((ListView) view.findViewById(R.id.lvMakedOutlayOptions), makedOutlayOptionsAdapter);

        // The fields are filled before the watcher below is attached, so filling them triggers no
        // recalculation; showSums then draws the first totals once.
        if (appointment != null) {
            etDiscount.setText(appointment.getDisctount() + "");
            etPaid.setText(appointment.getGotedCash() + "");
        }
        // One watcher serves both fields, since the debt depends on each of them.
        TextWatcher sumWatcher = new AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                onDiscountChanged();
            }
        };
        etDiscount.addTextChangedListener(sumWatcher);
        etPaid.addTextChangedListener(sumWatcher);
        showSums();

        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    /**
     * Reads the appointment to edit with its patient, dates, performed procedures and outlays and
     * its finance entries. A missing appointment leaves the screen empty, as for a new one.
     */
    private void load() throws SQLException {
        DatabaseHelper helper = HelperFactory.getHelper();
        String userId = SharedPreferencesAPI.readString(Constants.ID);
        // Id 0 skips the lookup, so appointment stays null and the screen opens empty.
        if (appointmentsId != 0) appointment = helper.getAppointmentDAO().getAppointmentById(appointmentsId);
        if (appointment == null) return;
        patient = helper.getPatientDAO().getPatientById(appointment.getPatientId());
        // A stored date that fails to parse, or is null, leaves all three flags off, so the user
        // has to pick the date and both times again before save accepts; start may already have
        // changed when only the end fails.
        try {
            SimpleDateFormat format = new SimpleDateFormat(Constants.DATE_FORMAT);
            start.setTime(format.parse(appointment.getStartDate()));
            end.setTime(format.parse(appointment.getEndDate()));
            dateSet = startSet = endSet = true;
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        // All of the user's entries are read and filtered here by visit id; only those of this
        // appointment are kept.
        for (MakedOption makedOption : helper.getMakedOptionDAO().getItems(userId)) {
            if (makedOption.getVisit_id() == appointment.getId()) makedOptions.add(makedOption);
        }
        for (MakedOutlayOption makedOutlayOption : helper.getMakedOutlayOptionDAO().getItems(userId)) {
            if (makedOutlayOption.getVisit_id() == appointment.getId()) makedOutlayOptions.add(makedOutlayOption);
        }
        // Either may come back null; save then creates what is needed.
        income = helper.getIncomeDAO().getIncomeByVisitId(appointment.getId());
        outgoing = helper.getOutgoingDAO().getOutgoingByVisitId(appointment.getId());
    }

    /**
     * The patient is picked from a list that the search field filters as the user types.
     */
    private void initPatients(View view) throws SQLException {
        if (patient != null) tvPatient.setText(patient.getFullName());
        final PatientSearchListAdapter patientAdapter = new PatientSearchListAdapter(getActivity(),
                HelperFactory.getHelper().getPatientDAO().getAllPatients(SharedPreferencesAPI.readString(Constants.ID)));
        ListView lvPatients = (ListView) view.findViewById(R.id.lvPatients);
        setAdapter(lvPatients, patientAdapter);
        lvPatients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each pick replaces patient, and save uses whichever was picked last.
                patient = patientAdapter.getItem(position);
                tvPatient.setText(patient.getFullName());
            }
        });
        ((EditText) view.findViewById(R.id.etSearchPatient)).addTextChangedListener(new AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                // The adapter is filtered with the whole current text after every edit, not only
                // the typed characters.
                patientAdapter.filter(s.toString());
            }
        });
    }

    private void initDates() {
        showDates();
        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at start's date, which is today for a new appointment.
                new DatePickerDialog(getActivity(), R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Calendar.set(year, month, day) keeps the hour and minute, so times
                        // already picked survive a change of date. Setting end to the same date
                        // keeps both times on one day.
                        start.set(year, month, dayOfMonth);
                        end.set(year, month, dayOfMonth);
                        dateSet = true;
                        showDates();
                    }
                }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        tvStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(start);
            }
        });
        tvEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(end);
            }
        });
    }

    private void pickTime(final Calendar calendar) {
        new TimePickerDialog(getActivity(), R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the time fields change; the date picked earlier stays.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // An identity check: the calendar passed in is one of the two fields, so anything
                // other than start is end.
                if (calendar == start) startSet = true;
                else endSet = true;
                showDates();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    private void showDates() {
        if (dateSet) tvDate.setText(new SimpleDateFormat(Constants.SMALL_DATE_FORMAT).format(start.getTime()));
        if (startSet) tvStartTime.setText(new SimpleDateFormat("HH:mm").format(start.getTime()));
        if (endSet) tvEndTime.setText(new SimpleDateFormat("HH:mm").format(end.getTime()));
    }

    /**
     * Status, colour and card pickers. A status or colour that an existing appointment holds and
     * the lists lack is added to them, so saving keeps it.
     */
    private void initSpinners() throws SQLException {
        // Copied into ArrayList because Arrays.asList alone is fixed-size and the status might
        // need appending.
        statuses = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.editor_statuses)));
        colors = new ArrayList<>(Arrays.asList(COLORS));
        List<String> colorNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.editor_color_names)));
        // A status missing from the resource array is appended last, so its position is
        // statuses.size() - 1 and the selection below finds it. For colours the raw value is added
        // to colorNames as its label, which keeps the two lists aligned.
        if (appointment != null && appointment.getStatus() != null && !statuses.contains(appointment.getStatus())) {
            statuses.add(appointment.getStatus());
        }
        if (appointment != null && appointment.getPickedColor() != null && !colors.contains(appointment.getPickedColor())) {
            colors.add(appointment.getPickedColor());
            colorNames.add(appointment.getPickedColor());
        }
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, statuses);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStatus.setAdapter(statusAdapter);

        // Each colour row is painted in its colour, with dark text on light colours and white on dark.
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, colorNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // colors.get(position) lines up with the label because colors and colorNames share
                // length and order.
                return paint((TextView) super.getView(position, convertView, parent), colors.get(position));
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return paint((TextView) super.getDropDownView(position, convertView, parent), colors.get(position));
            }
        };
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spColor.setAdapter(colorAdapter);

        cards = HelperFactory.getHelper().getFinanceCardDAO().getItems(SharedPreferencesAPI.readString(Constants.ID));
        List<String> cardNames = new ArrayList<>();
        int cardPosition = 0;
        for (FinanceCard card : cards) {
            // Records the index the income's card will have. With no income, or no card matching
            // it, the first card stays selected.
            if (income != null && card.getId() == income.getPayment_account_id()) cardPosition = cardNames.size();
            cardNames.add(card.getName());
        }
        ArrayAdapter<String> cardAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, cardNames);
        cardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCard.setAdapter(cardAdapter);

        if (appointment != null) {
            // indexOf returns -1 here only for a null status or colour, which Math.max turns into
            // the first entry.
            spStatus.setSelection(Math.max(0, statuses.indexOf(appointment.getStatus())));
            spColor.setSelection(Math.max(0, colors.indexOf(appointment.getPickedColor())));
            spCard.setSelection(cardPosition);
        }
    }

    private static TextView paint(TextView row, String color) {
        int value = Color.parseColor(color);
        row.setBackgroundColor(value);
        // A channel sum below 384, half of the 765 maximum rounded up, counts as dark. Example:
        // pure yellow gives 255 + 255 + 0 = 510 and black text; a navy of 0, 0, 128 gives 128 and
        // white text.
        row.setTextColor(Color.red(value) + Color.green(value) + Color.blue(value) < 384 ? Color.WHITE : Color.BLACK);
        return row;
    }

    /**
     * Categories and outlay categories of the user. Tapping one lists its procedures or outlays;
     * the add buttons open the edit dialog for a new item.
     */
    private void initCatalogues(View view) {
        // Calling notifyDataSetChanged right after setAdapter fires the height observer that
        // setAdapter registered.
        categoryAdapter = new CategoryAdapter(getActivity(), new ArrayList<Category>(), this);
        setAdapter((ListView) view.findViewById(R.id.lvCategories), categoryAdapter);
        categoryAdapter.notifyDataSetChanged();
        outlayCategoryAdapter = new OutlayCategoryAdapter(getActivity(), new ArrayList<OutlayCategory>(), this);
        setAdapter((ListView) view.findViewById(R.id.lvOutlayCategories), outlayCategoryAdapter);
        outlayCategoryAdapter.notifyDataSetChanged();

        view.findViewById(R.id.btnAddCategory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New catalogue items take the user and group ids from preferences; their id stays
                // 0, so store creates them rather than updating.
                Category newCategory = new Category();
                newCategory.setUser_id(prefInt(Constants.ID));
                newCategory.setUser_group_id(prefInt(Constants.USER_GROUP_ID));
                showEditDialog(newCategory, categoryAdapter);
            }
        });
        view.findViewById(R.id.btnAddOutlayCategory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OutlayCategory newCategory = new OutlayCategory();
                newCategory.setUser_id(prefInt(Constants.ID));
                newCategory.setUser_group_id(prefInt(Constants.USER_GROUP_ID));
                showEditDialog(newCategory, outlayCategoryAdapter);
            }
        });
        view.findViewById(R.id.btnAddOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A procedure or outlay needs an open category to belong to, so the dialog is not
                // shown without one.
                if (category == null) {
                    Util.showErrorMessage(getString(R.string.editor_pick_category_first), getActivity());
                    return;
                }
                Option option = new Option();
                option.setCategory_id(category.getId());
                option.setUser_id(prefInt(Constants.ID));
                option.setUser_group_id(prefInt(Constants.USER_GROUP_ID));
                showEditDialog(option, optionsAdapter);
            }
        });
        view.findViewById(R.id.btnAddOutlayOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (outlayCategory == null) {
                    Util.showErrorMessage(getString(R.string.editor_pick_category_first), getActivity());
                    return;
                }
                OutlayOption option = new OutlayOption();
                option.setCategory_id(outlayCategory.getId());
                option.setUser_id(prefInt(Constants.ID));
                option.setUser_group_id(prefInt(Constants.USER_GROUP_ID));
                showEditDialog(option, outlayOptionsAdapter);
            }
        });
    }

    /**
     * Code, title and, for procedures and outlays, price of a catalogue item. A new item (id 0) is
     * created and sent as a save, an existing one updated and sent as an update.
     */
    private void showEditDialog(final BaseItem item, final GrandAdapter adapter) {
        // Callers pass only the four catalogue types: any other item falls into the last branch
        // and its OutlayOption cast.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_edit_option);
        final EditText etCode = (EditText) dialog.findViewById(R.id.etCode);
        final EditText etTitle = (EditText) dialog.findViewById(R.id.etTitle);
        final EditText etPrice = (EditText) dialog.findViewById(R.id.etPrice);
        // Only procedures and outlays carry a price; categories hide the field.
        final boolean priced = item instanceof Option || item instanceof OutlayOption;
        if (item instanceof Category) {
            etCode.setText(((Category) item).getCode());
            etTitle.setText(((Category) item).getTitle());
        } else if (item instanceof OutlayCategory) {
            etCode.setText(((OutlayCategory) item).getCode());
            etTitle.setText(((OutlayCategory) item).getTitle());
        } else if (item instanceof Option) {
            etCode.setText(((Option) item).getCode());
            etTitle.setText(((Option) item).getTitle());
            etPrice.setText(((Option) item).getPrice());
        } else {
            etCode.setText(((OutlayOption) item).getCode());
            etTitle.setText(((OutlayOption) item).getTitle());
            etPrice.setText(((OutlayOption) item).getPrice());
        }
        if (!priced) etPrice.setVisibility(View.GONE);

        dialog.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code may stay empty. The title is always required and the price only when
                // priced; the price is kept as the entered text.
                String code = etCode.getText().toString();
                String title = etTitle.getText().toString();
                String price = etPrice.getText().toString();
                if (title.isEmpty()) {
                    etTitle.setError(getString(R.string.editor_required));
                    return;
                }
                if (priced && price.isEmpty()) {
                    etPrice.setError(getString(R.string.editor_required));
                    return;
                }
                // The item is changed in place, so the adapter already holding it shows the new
                // values after the notify below.
                if (item instanceof Category) {
                    ((Category) item).setCode(code);
                    ((Category) item).setTitle(title);
                } else if (item instanceof OutlayCategory) {
                    ((OutlayCategory) item).setCode(code);
                    ((OutlayCategory) item).setTitle(title);
                } else if (item instanceof Option) {
                    ((Option) item).setCode(code);
                    ((Option) item).setTitle(title);
                    ((Option) item).setPrice(price);
                } else {
                    ((OutlayOption) item).setCode(code);
                    ((OutlayOption) item).setTitle(title);
                    ((OutlayOption) item).setPrice(price);
                }
                try {
                    // store runs first as sync's argument, so an SQLException from it skips the
                    // send; the list is still refreshed and the dialog closed.
                    sync(getActivity(), item, store(item));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onItemClick(Object option) {
        // A fresh adapter for the tapped category replaces the listed one, so tapping the same
        // category again rebuilds its list.
        if (option instanceof Category) {
            category = (Category) option;
            optionsAdapter = new OptionsAdapter(category, getActivity(), new ArrayList<Option>(), this);
            setAdapter(lvOptions, optionsAdapter);
            optionsAdapter.notifyDataSetChanged();
        } else if (option instanceof OutlayCategory) {
            outlayCategory = (OutlayCategory) option;
            outlayOptionsAdapter = new OutlayOptionsAdapter(outlayCategory, getActivity(), new ArrayList<OutlayOption>(), this);
            setAdapter(lvOutlayOptions, outlayOptionsAdapter);
            outlayOptionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes a catalogue item and sends the delete. The procedures or outlays of a removed open
     * category are no longer shown.
     */
    @Override
    public void onClickRemove(Object option) {
        // The delete comes before the send, so a failed delete sends nothing.
        try {
            BaseItem item = (BaseItem) option;
            daoOf(item).delete(item);
            sync(getActivity(), item, Constants.ITEM_STATE_DELETED);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Compared by id, because the removed object need not be the same instance as the open
        // category.
        if (option instanceof Category && category != null && category.getId().equals(((Category) option).getId())) {
            category = null;
            // A null adapter measures as zero rows, so the emptied list collapses.
            lvOptions.setAdapter(null);
            setListViewHeightBasedOnChildren(lvOptions);
        } else if (option instanceof OutlayCategory && outlayCategory != null
                && outlayCategory.getId().equals(((OutlayCategory) option).getId())) {
            outlayCategory = null;
            lvOutlayOptions.setAdapter(null);
            setListViewHeightBasedOnChildren(lvOutlayOptions);
        }
    }

    @Override
    public void onClickEdit(Object option, GrandAdapter adapter) {
        // Existing items keep their non-zero id, so the dialog's store updates them.
        showEditDialog((BaseItem) option, adapter);
    }

    /**
     * Ticking a procedure or outlay adds it to the appointment with a count of 1; unticking takes
     * back the last one added and not yet saved. Saved ones are removed with their row's button.
     */
    @Override
    public void onCheckedChangeListener(boolean checked, Object item) {
        if (item instanceof Option) {
            Option option = (Option) item;
            // Each tick adds a new entry with a count of 1, so ticking the same procedure twice
            // gives two entries.
            if (checked) makedOptions.add(new MakedOption(option));
            else untick(makedOptions, option.getId() + "");
        } else if (item instanceof OutlayOption) {
            OutlayOption option = (OutlayOption) item;
            if (checked) makedOutlayOptions.add(new MakedOutlayOption(option));
            else untick(makedOutlayOptions, option.getId() + "");
        }
        // Refreshes both performed lists, which also remeasures their heights, then the totals.
        onChangedDataList();
    }

    private static void untick(List<? extends BaseItem> list, String procedureId) {
        // Scans from the end so the most recently added unsaved entry for that procedure goes.
        // Saved entries are skipped, and when nothing matches the list is left unchanged.
        for (int i = list.size() - 1; i >= 0; i--) {
            BaseItem item = list.get(i);
            // The list holds only MakedOption or MakedOutlayOption. Their procedure ids are
            // strings, so the caller passes the option id as a string for equals.
            String id = item instanceof MakedOption ? ((MakedOption) item).getProcedure_id()
                    : ((MakedOutlayOption) item).getProcedure_id();
            if (item.getId() == 0 && procedureId.equals(id)) {
                list.remove(i);
                return;
            }
        }
    }

    @Override
    public void onDiscountChanged() {
        // Totals depend only on the lists and the two fields, so a redraw is enough.
        showSums();
    }

    @Override
    public void onChangedData() {
        showSums();
    }

    @Override
    public void onChangedDataList() {
        // Unlike onChangedData, this also redraws the list rows, for entries added or removed
        // rather than changed.
        makedOptionsAdapter.notifyDataSetChanged();
        makedOutlayOptionsAdapter.notifyDataSetChanged();
        showSums();
    }

    private double sum() {
        double sum = 0;
        for (MakedOption makedOption : makedOptions) sum += makedOption.getAmount();
        return sum;
    }

    private double outlaySum() {
        double sum = 0;
        for (MakedOutlayOption makedOutlayOption : makedOutlayOptions) sum += makedOutlayOption.getAmount();
        return sum;
    }

    /**
     * Empty or unparseable text counts as 0: "" and "12,5" both give 0, while "12.5" gives 12.5.
     */
    private static double number(EditText editText) {
        try {
            return Double.parseDouble(editText.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The sum is the procedures' amounts (price times count); the debt is the sum less the
     * discount and what was paid.
     */
    private void showSums() {
        // Example: sum 1000, discount 100 and paid 500 show a debt of 400; paying 1200 instead
        // shows -300.
        double sum = sum();
        tvSum.setText(getString(R.string.editor_sum, "" + sum));
        tvOutlaySum.setText(getString(R.string.editor_outlay_sum, "" + outlaySum()));
        tvDebt.setText(getString(R.string.editor_debt, "" + (sum - number(etDiscount) - number(etPaid))));
    }

    /**
     * Stores the appointment, its performed procedures and outlays, the income into the chosen card
     * and, when there are outlays, the outgoing from it; then sends them. Nothing is stored without a
     * patient, a date and both times.
     */
    private void save() {
        // Checked before anything is written, so a refused save stores and sends nothing.
        if (patient == null || !dateSet || !startSet || !endSet) {
            Util.showErrorMessage(getString(R.string.editor_need_patient_and_dates), getActivity());
            return;
        }
        final Context context = getActivity();
        // Parallel lists: index i pairs an entry with the state its store returned, for the sends
        // that follow the visit's.
        final List<BaseItem> items = new ArrayList<>();
        final List<Integer> states = new ArrayList<>();
        double sum = sum();
        double outlaySum = outlaySum();
        double discount = number(etDiscount);
        double paid = number(etPaid);
        try {
            // A new appointment takes the user and group ids from preferences; an existing one
            // keeps its own.
            if (appointment == null) {
                appointment = new Appointment();
                appointment.setUser_id(prefInt(Constants.ID));
                appointment.setUser_group_id(prefInt(Constants.USER_GROUP_ID));
            }
            SimpleDateFormat format = new SimpleDateFormat(Constants.DATE_FORMAT);
            appointment.setPatientId(patient.getId());
            appointment.setPatientPhone(patient.getPhone());
            appointment.setStartDate(format.format(start.getTime()));
            appointment.setEndDate(format.format(end.getTime()));
            // The day is derived from the formatted start string, so it follows the start date
            // just set.
            appointment.setDay(Util.getDayFromDate(appointment.getStartDate()));
            appointment.setStatus(statuses.get(spStatus.getSelectedItemPosition()));
            appointment.setPickedColor(colors.get(spColor.getSelectedItemPosition()));
            appointment.setSostalSum(sum);
            appointment.setDisctount(discount);
            appointment.setGotedCash(paid);
            appointment.setDebt(sum - discount - paid);
            // The cast drops any fraction, so 12.7 is stored as 12, while the income and outgoing
            // take the double.
            appointment.setOutlaySum((int) outlaySum);
            // Stored before the entries so that appointment.getId() holds the id they refer to.
            // The state from this first store is the one sent, so a new appointment goes out as
            // new even after the second store below.
            int state = store(appointment);

            for (MakedOption makedOption : makedOptions) {
                makedOption.setVisit_id(appointment.getId());
                items.add(makedOption);
                states.add(store(makedOption));
            }
            for (MakedOutlayOption makedOutlayOption : makedOutlayOptions) {
                makedOutlayOption.setVisit_id(appointment.getId());
                items.add(makedOutlayOption);
                states.add(store(makedOutlayOption));
            }
            // With no cards the spinner has no selection and returns -1, so no income or outgoing
            // is stored.
            int cardPosition = spCard.getSelectedItemPosition();
            if (cardPosition >= 0 && cardPosition < cards.size()) {
                int cardId = cards.get(cardPosition).getId();
                if (income == null) {
                    income = new Income();
                    income.setUser_id(appointment.getUser_id());
                    income.setUser_group_id(appointment.getUser_group_id());
                }
                income.setVisit_id(appointment.getId());
                income.setPayment_account_id(cardId);
                income.setPay_at(appointment.getStartDate());
                income.setAmount(sum);
                income.setDiscount(discount);
                income.setTo_pay(paid);
                // To_pay and Is_paid both take the amount paid, and the credit equals the
                // appointment's debt.
                income.setIs_paid(paid);
                income.setCredit(appointment.getDebt());
                items.add(income);
                states.add(store(income));
                appointment.setIncomeID(income.getId());
                // An outgoing that exists is kept up to date even after every outlay is removed,
                // and its amounts then become 0.
                if (outgoing != null || !makedOutlayOptions.isEmpty()) {
                    if (outgoing == null) {
                        outgoing = new Outgoing();
                        outgoing.setUser_id(appointment.getUser_id());
                        outgoing.setUser_group_id(appointment.getUser_group_id());
                    }
                    outgoing.setVisit_id(appointment.getId());
                    outgoing.setPayment_account_id(cardId);
                    outgoing.setPay_at(appointment.getStartDate());
                    outgoing.setAmount(outlaySum);
                    outgoing.setTo_pay(outlaySum);
                    outgoing.setIs_paid(outlaySum);
                    items.add(outgoing);
                    states.add(store(outgoing));
                    appointment.setOutgoingID(outgoing.getId());
                }
                // Stored again to record the income and outgoing ids; this second store happens
                // only when a card was chosen.
                store(appointment);
            }
            // The visit is sent here, before the entries, which are sent from onPostExecute.
            SyncHelper.synchronizationAppointment(context, appointment, patient, state);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        // The procedure and finance entries are sent with the visit's server id. AsyncTask.execute
        // runs tasks one after another, so this runs after the visit's request has stored that id.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                for (int i = 0; i < items.size(); i++) sync(context, items.get(i), states.get(i));
            }
        }.execute();
        // The screen closes at once, without waiting for the sends.
        getFragmentManager().popBackStack();
    }

    /**
     * A preference value that is not a whole number gives 0.
     */
    private static int prefInt(String key) {
        try {
            return Integer.valueOf(SharedPreferencesAPI.readString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * One raw Dao type serves every entity; any type not listed, in practice Appointment, gets the
     * appointment DAO.
     */
    private static Dao daoOf(BaseItem item) throws SQLException {
        DatabaseHelper helper = HelperFactory.getHelper();
        if (item instanceof Category) return helper.getCategoryDao();
        if (item instanceof OutlayCategory) return helper.getOutlayCategoryDAO();
        if (item instanceof Option) return helper.getOptionDAO();
        if (item instanceof OutlayOption) return helper.getOutlayOptionDAO();
        if (item instanceof MakedOption) return helper.getMakedOptionDAO();
        if (item instanceof MakedOutlayOption) return helper.getMakedOutlayOptionDAO();
        if (item instanceof Income) return helper.getIncomeDAO();
        if (item instanceof Outgoing) return helper.getOutgoingDAO();
        return helper.getAppointmentDAO();
    }

    /**
     * Creates an item without an id or updates one that has it; returns the sync state, 1 for a
     * save and 2 for an update.
     */
    @SuppressWarnings("unchecked")
    private static int store(BaseItem item) throws SQLException {
        // Id 0 means the item was never stored.
        if (item.getId() == 0) {
            daoOf(item).create(item);
            return Constants.ITEM_STATE_NEW;
        }
        daoOf(item).update(item);
        return Constants.ITEM_STATE_UPDATED;
    }

    /**
     * Sends one stored item. The procedure-history entry points write server ids into the object
     * they get, so they are handed a fresh copy read from the database.
     */
    private static void sync(Context context, BaseItem item, int state) {
        // An Appointment matches no branch and is sent only by save. Income, outgoing and
        // catalogue items are passed as they are.
        try {
            if (item instanceof MakedOption) {
                // queryForId uses the local id that store gave the entry.
                SyncHelper.synchronizationProcedureHistories(context, (MakedOption) daoOf(item).queryForId(item.getId()), state);
            } else if (item instanceof MakedOutlayOption) {
                SyncHelper.synchronizationProcedureHistoriesType1(context, (MakedOutlayOption) daoOf(item).queryForId(item.getId()), state);
            } else if (item instanceof Income) {
                SyncHelper.synchronizationFinanceHistoriesType1(context, (Income) item, state);
            } else if (item instanceof Outgoing) {
                SyncHelper.synchronizationFinanceHistoriesType2(context, (Outgoing) item, state);
            } else if (item instanceof Category) {
                SyncHelper.synchronizationCategory(context, (Category) item, state);
            } else if (item instanceof OutlayCategory) {
                SyncHelper.synchronizationOutCategory(context, (OutlayCategory) item, state);
            } else if (item instanceof Option) {
                SyncHelper.synchronizationProcedure(context, (Option) item, state);
            } else if (item instanceof OutlayOption) {
                SyncHelper.synchronizationOutProcedure(context, (OutlayOption) item, state);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The lists sit in a ScrollView, so each is made as tall as all its rows, again whenever its
     * data changes.
     */
    private static void setAdapter(final ListView listView, ListAdapter adapter) {
        // The observer stays registered for the adapter's life, so every later
        // notifyDataSetChanged remeasures the list.
        listView.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                setListViewHeightBasedOnChildren(listView);
            }
        });
        setListViewHeightBasedOnChildren(listView);
    }

    /**
     * Sets the list's height to the sum of its rows' heights and the dividers between them, so it
     * shows every row inside a scrolling parent or another list's row.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // A null adapter counts as zero rows.
        int count = adapter == null ? 0 : adapter.getCount();
        int height = 0;
        for (int i = 0; i < count; i++) {
            // getView with a null convertView builds each row anew, and the UNSPECIFIED specs let
            // each row report its natural height.
            View row = adapter.getView(i, null, listView);
            row.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows of 40 px with 2 px dividers give 120 + 2 × 2 = 124. For an empty
        // list Math.max stops the divider term going to -1.
        params.height = height + listView.getDividerHeight() * Math.max(0, count - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Empty before and during callbacks, so the watchers here only need to write afterTextChanged.
     */
    private abstract static class AfterTextChanged implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
