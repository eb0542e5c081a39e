/*
 * Lets the user move money from one of their finance cards to another and records the move as a
 * FinanceTransfer. Two clickable labels each open a card-picker dialog. That dialog also lets the
 * user add, edit or delete cards, and picking an item stores the card in fromCard or toCard. Two
 * text watchers keep tranferSum equal to the whole sum, or to sum * percent / 100 once a percent
 * is typed. The date label opens a date picker and then a time picker, and writes the chosen
 * moment as formatted text. On OK, validFields gates the save; then both card balances are changed
 * and stored, each card is handed to SyncHelper, the transfer row is created, and the form is
 * cleared.
 */
package tech.ralrera.drblog.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import tech.ralrera.drblog.Constants;
import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.OnSlideOptionClickListener;
import tech.ralrera.drblog.R;
import tech.ralrera.drblog.SharedPreferencesAPI;
import tech.ralrera.drblog.adapter.FinanceCardAdapter;
import tech.ralrera.drblog.adapter.GrandAdapter;
import tech.ralrera.drblog.model.FinanceCard;
import tech.ralrera.drblog.model.FinanceTransfer;
import tech.ralrera.drblog.synchronyzation.SyncHelper;

public class FinanceTransferFragment extends Fragment {

    private TextView spinFromCard;
    private TextView spinToCard;
    private TextView btnPickDate;

    //choosed cards
    private FinanceCard fromCard;
    /**
     * Both cards stay null until an item is clicked in a picker, and clearFields does not reset
     * them. The OK handler dereferences them only after validFields has seen non-empty labels, and
     * those labels are filled only in the same onItemClick that sets these fields.
     */
    private FinanceCard toCard;

    private EditText tvSum;
    private EditText tvPercentFromSum;
    /**
     * Read-only output showing the computed amount with the currency suffix; the watchers write to
     * it on each edit.
     */
    private TextView tvTransferSum;
    //values for calculating sum
    private int sum = 0;
    private int percent = 0;
    /**
     * The only amount that is saved. sum and percent are just the last parsed copies of the two
     * input fields.
     */
    private int tranferSum = 0;

    private EditText etNote;

    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout_ attributes are not resolved
        // against container.
        view = inflater.inflate(R.layout.finance_transfer_fragment, null);

        //I use one TextView instead of spinner
        //So I need to show aditional dialog to choose finance card
        spinToCard = (TextView) view.findViewById(R.id.spinToCard);
        // If loading the card list throws SQLException, the trace is printed and no picker is
        // shown.
        spinToCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showToCardDialog();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
        spinFromCard = (TextView) view.findViewById(R.id.spinFromCard);
        spinFromCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showFromCardDialog();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });


        btnPickDate = (TextView) view.findViewById(R.id.btnPickDate);

        etNote = (EditText) view.findViewById(R.id.etNote);

        // One Calendar instance is captured by the picker listeners and changed by every pick. It
        // starts at the current time, but the label keeps its placeholder until a time is chosen.
        initDatePick(Calendar.getInstance(), btnPickDate);

        // Must run after view is assigned, because it looks up the sum, percent and result fields
        // through view.
        initTransferSumColculate();

        view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validFields checks the visible text of the labels and inputs, not fromCard,
                // toCard or tranferSum. The saved amount is whatever the watchers last computed.
                if (validFields()) {

                    FinanceTransfer financeTransfer = new FinanceTransfer();
                    financeTransfer.setFromCardId(fromCard.getId());
                    financeTransfer.setToCardId(toCard.getId());
                    financeTransfer.setComment(etNote.getText().toString());
                    // Both amounts get the same computed value. With sum 1000 and percent 30, 1000
                    // * 30 / 100 = 300 is stored in each.
                    financeTransfer.setSum(tranferSum);
                    financeTransfer.setGottedCash(tranferSum);
                    // The date is kept as the displayed text in the "EE, dd.MM.yyyy HH:mm" format,
                    // not as a timestamp.
                    financeTransfer.setDate(btnPickDate.getText().toString());

                    try {

                        // Both cards are read again by id, so the balance change starts from the
                        // stored balance and not from the object picked in the dialog. A card
                        // picked on both sides is one object, so its balance ends as it was.
                        FinanceCard storedFromCard = HelperFactory.getHelper().getFinanceCardDAO().getFinanceCardById(fromCard.getId());
                        // Example: a stored balance of 500 and a tranferSum of 300 leave 200 on
                        // the source card.
                        storedFromCard.setBalance(storedFromCard.getBalance() - tranferSum);

                        FinanceCard storedToCard = toCard.getId().equals(fromCard.getId()) ? storedFromCard : HelperFactory.getHelper().getFinanceCardDAO().getFinanceCardById(toCard.getId());
                        storedToCard.setBalance(storedToCard.getBalance() + tranferSum);

                        // The receiving card is written and synced first, then the source card.
                        // The transfer row is created only after all four calls return. An
                        // SQLException at any step skips the remaining steps and prints the trace.
                        HelperFactory.getHelper().getFinanceCardDAO().update(storedToCard);
                        HelperFactory.getHelper().getFinanceCardDAO().update(storedFromCard);
                        SyncHelper.synchronizationPaymentAcc(getActivity(), storedToCard, Constants.ITEM_STATE_UPDATED);
                        SyncHelper.synchronizationPaymentAcc(getActivity(), storedFromCard, Constants.ITEM_STATE_UPDATED);

                        HelperFactory.getHelper().getFinanceTransferDAO().create(financeTransfer);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // Runs whether or not the database steps succeeded, so a failed save also
                    // empties the form.
                    clearFields();
                }
            }
        });

        return view;
    }

    /**
     * Wires the sum and percent inputs so that each keystroke in either one recomputes tranferSum
     * and its label. Both watchers work in onTextChanged, where getText already holds the new
     * text.
     */
    private void initTransferSumColculate() {
        tvSum = (EditText) view.findViewById(R.id.tvSum);
        tvPercentFromSum = (EditText) view.findViewById(R.id.tvPercentFromSum);
        tvTransferSum = (TextView) view.findViewById(R.id.tvTransferSum);

        tvSum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty percent means the whole sum is transferred. A non-empty percent applies
                // the ratio. When the sum is empty, neither branch runs and the last value stays.
                if (tvPercentFromSum.getText().length() == 0 && tvSum.getText().length() > 0) {
                    tvTransferSum.setText(tvSum.getText().toString() + "руб.");
                    tranferSum = Integer.parseInt(tvSum.getText().toString());
                } else if (tvSum.getText().length() > 0) {
                    percent = Integer.parseInt(tvPercentFromSum.getText().toString());
                    sum = Integer.parseInt(tvSum.getText().toString());
                    // Integer arithmetic truncates: sum 250 with percent 15 gives 3750 / 100 = 37,
                    // not 37.5. Multiplying first keeps small percents from becoming zero.
                    tranferSum = sum * percent / 100;
                    tvTransferSum.setText(tranferSum + "руб.");

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvPercentFromSum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the percent falls back to the full sum. The else branch needs both
                // fields non-empty, because either one may be the field being emptied.
                if (tvPercentFromSum.getText().length() == 0 && tvSum.getText().length() > 0) {
                    tvTransferSum.setText(tvSum.getText().toString() + "руб.");
                    tranferSum = Integer.parseInt(tvSum.getText().toString());
                } else if (tvSum.getText().length() > 0 && tvPercentFromSum.getText().length() > 0) {
                    percent = Integer.parseInt(tvPercentFromSum.getText().toString());
                    sum = Integer.parseInt(tvSum.getText().toString());
                    tranferSum = sum * percent / 100;
                    tvTransferSum.setText(tranferSum + "руб.");

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Resets only the visible texts. The picked card objects and the computed amounts stay in
     * their fields until the next pick or edit.
     */
    private void clearFields() {
        spinFromCard.setText("");
        spinToCard.setText("");
        btnPickDate.setText(R.string.finance_pick_date);
        spinToCard.setText("");
        etNote.setText("");
        tvSum.setText("");
        tvPercentFromSum.setText("");
        tvTransferSum.setText("");
    }

    /**
     * Runs every check without stopping early, so each empty field shows its own error at once.
     * Returns true only when none failed.
     */
    private boolean validFields() {
        boolean result = true;
        if (spinFromCard.getText().length() == 0) {
            spinFromCard.setError("Поле не может быть пустым");
            result = false;
        }
        if (spinToCard.getText().length() == 0) {
            spinToCard.setError("Поле не может быть пустым");
            result = false;
        }
        // The date counts as unset while the label still contains the placeholder phrase, compared
        // case-insensitively. Only onTimeSet replaces that text.
        if (btnPickDate.getText().toString().toLowerCase().contains("Выбрать дату".toLowerCase())) {
            btnPickDate.setError("Поле не может быть пустым");
            result = false;
        }
        if (spinToCard.getText().length() == 0) {
            spinToCard.setError("Поле не может быть пустым");
            result = false;
        }
        // The note is mandatory. An empty note blocks the transfer even when the cards, date and
        // sum are set.
        if (etNote.getText().length() == 0) {
            etNote.setError("Поле не может быть пустым");
            result = false;
        }
        if (tvSum.getText().length() == 0) {
            tvSum.setError("Поле не может быть пустым");
            result = false;
        }


        return result;
    }

    /**
     * Opens a picker of the user's cards for the source side. Apart from onItemClick, which fills
     * fromCard and its label, it matches showToCardDialog.
     */
    private void showFromCardDialog() throws SQLException {

        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_to_card_options);


        // Cards are loaded once, when the dialog opens, filtered by the user id string stored in
        // shared preferences.
        List<FinanceCard> cards = HelperFactory.getHelper().getFinanceCardDAO().getItems(SharedPreferencesAPI.readString("id"));

        // The adapter reports swipe actions through this listener. The checkbox callback is left
        // empty because the picker only needs edit, remove and item clicks.
        final FinanceCardAdapter cardAdapter = new FinanceCardAdapter(getActivity(), cards, new OnSlideOptionClickListener() {
            @Override
            public void onCheckedChangeListener(boolean isChecked, Object data) {

            }

            @Override
            public void onClickEdit(Object object, GrandAdapter adapter) {
                try {
                    showEditCardDialog((FinanceCard) object, adapter);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClickRemove(Object object) {
                try {
                    // The card is deleted locally first; the sync call with the deleted state
                    // follows only if the delete did not throw.
                    HelperFactory.getHelper().getFinanceCardDAO().delete((FinanceCard) object);
                    SyncHelper.synchronizationPaymentAcc(getActivity(), (FinanceCard) object, Constants.ITEM_STATE_DELETED);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemClick(Object object) {

                fromCard = (FinanceCard) object;

                // The label shows "name: balance" plus the currency suffix. Its non-empty text is
                // what validFields takes as a chosen card.
                spinFromCard.setText(((FinanceCard) object).getName() + ": " + ((FinanceCard) object).getBalance() + "руб.");

                // Closing the dialog here ends the pick. The adapter and its list are dropped, and
                // the next click reloads the cards from the database.
                dialog.dismiss();
            }
        });

        final ListView lvOptions = (ListView) dialog.findViewById(R.id.lvOptions);
        lvOptions.setAdapter(cardAdapter);

        final EditText etCode = (EditText) dialog.findViewById(R.id.etCode);
        final EditText etTitle = (EditText) dialog.findViewById(R.id.etTitle);
        final EditText etPrice = (EditText) dialog.findViewById(R.id.etPrice);

        View btnAdd = dialog.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All three fields are required. Each empty one gets its own error before the card
                // is built.
                boolean valid = true;

                if (etCode.getText().length() == 0) {
                    etCode.setError("обязательное поле");
                    valid = false;
                }

                if (etTitle.getText().length() == 0) {
                    etTitle.setError("обязательное поле");
                    valid = false;
                }

                if (etPrice.getText().length() == 0) {
                    etPrice.setError("обязательное поле");
                    valid = false;
                }

                if (valid) {

                    FinanceCard financeCard = new FinanceCard();
                    financeCard.setCode(etCode.getText().toString());
                    financeCard.setName(etTitle.getText().toString());
                    // The starting balance is parsed as a whole number, so text with a decimal
                    // point is not accepted here.
                    financeCard.setBalance(Integer.parseInt(etPrice.getText().toString()));
                    // The owner id comes from the same preference used to load the list, parsed to
                    // int.
                    financeCard.setUser_id(Integer.parseInt(SharedPreferencesAPI.readString("id")));

                    // The inputs are cleared before the database call, so an SQLException still
                    // leaves the form empty.
                    etCode.setText("");
                    etTitle.setText("");
                    etPrice.setText("");

                    try {
                        HelperFactory.getHelper().getFinanceCardDAO().create(financeCard);
                        SyncHelper.synchronizationPaymentAcc(getActivity(), financeCard, Constants.ITEM_STATE_NEW);
                        // Asks the list to redraw after the card has been created and synced.
                        cardAdapter.notifyDataSetChanged();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // A transparent window background lets the layout's own background define the dialog's
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Edits the name and balance of an existing card in place, then stores it, syncs it, and
     * refreshes the list adapter that asked for the edit.
     */
    private void showEditCardDialog(final FinanceCard financeCard, final GrandAdapter adapter) throws SQLException {

        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_edit_option);

        // The code is shown as a TextView and never written back, so a card's code cannot be
        // changed here.
        final TextView etCode = (TextView) dialog.findViewById(R.id.etCode);
        etCode.setText(financeCard.getCode());

        final EditText etTitle = (EditText) dialog.findViewById(R.id.etTitle);
        etTitle.setText(financeCard.getName());

        final EditText etPrice = (EditText) dialog.findViewById(R.id.etPrice);
        etPrice.setText(financeCard.getBalance() + "");

        View btnEdit = dialog.findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the balance is required; an empty title is saved as an empty name.
                if (etPrice.getText().length() == 0) {
                    etPrice.setError("обязательное поле");
                    return;
                }
                financeCard.setName(etTitle.getText().toString());
                // The balance is parsed as a double here, so decimal input is accepted, unlike the
                // whole-number parse in the add forms.
                financeCard.setBalance(Double.parseDouble(etPrice.getText().toString()));

                Log.e("asd", financeCard.toString());

                try {
                    HelperFactory.getHelper().getFinanceCardDAO().update(financeCard);
                    SyncHelper.synchronizationPaymentAcc(getActivity(), financeCard, Constants.ITEM_STATE_UPDATED);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }

                // Refreshes the list the edit came from even when the update threw, because the
                // object was already changed in memory.
                adapter.notifyDataSetChanged();

                dialog.dismiss();
            }
        });

        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

    }

    /**
     * Target-side twin of showFromCardDialog: the same loading, add, edit and remove logic, with
     * onItemClick filling toCard and its label.
     */
    private void showToCardDialog() throws SQLException {

        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_to_card_options);


        List<FinanceCard> cards = HelperFactory.getHelper().getFinanceCardDAO().getItems(SharedPreferencesAPI.readString("id"));

        final FinanceCardAdapter cardAdapter = new FinanceCardAdapter(getActivity(), cards, new OnSlideOptionClickListener() {
            @Override
            public void onCheckedChangeListener(boolean isChecked, Object data) {

            }

            @Override
            public void onClickEdit(Object object, GrandAdapter adapter) {
                try {
                    showEditCardDialog((FinanceCard) object, adapter);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClickRemove(Object object) {
                try {
                    HelperFactory.getHelper().getFinanceCardDAO().delete((FinanceCard) object);
                    SyncHelper.synchronizationPaymentAcc(getActivity(), (FinanceCard) object, Constants.ITEM_STATE_DELETED);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemClick(Object object) {

                // The object picked here can be the same card as fromCard. The save path compares
                // ids and reuses one stored object for that case.
                toCard = (FinanceCard) object;

                spinToCard.setText(((FinanceCard) object).getName() + ": " + ((FinanceCard) object).getBalance() + "руб.");

                dialog.dismiss();
            }
        });

        final ListView lvOptions = (ListView) dialog.findViewById(R.id.lvOptions);
        lvOptions.setAdapter(cardAdapter);

        final EditText etCode = (EditText) dialog.findViewById(R.id.etCode);
        final EditText etTitle = (EditText) dialog.findViewById(R.id.etTitle);
        final EditText etPrice = (EditText) dialog.findViewById(R.id.etPrice);

        View btnAdd = dialog.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean valid = true;

                if (etCode.getText().length() == 0) {
                    etCode.setError("обязательное поле");
                    valid = false;
                }

                if (etTitle.getText().length() == 0) {
                    etTitle.setError("обязательное поле");
                    valid = false;
                }

                if (etPrice.getText().length() == 0) {
                    etPrice.setError("обязательное поле");
                    valid = false;
                }

                if (valid) {

                    FinanceCard financeCard = new FinanceCard();
                    financeCard.setCode(etCode.getText().toString());
                    financeCard.setName(etTitle.getText().toString());
                    financeCard.setBalance(Integer.parseInt(etPrice.getText().toString()));
                    financeCard.setUser_id(Integer.parseInt(SharedPreferencesAPI.readString("id")));

                    etCode.setText("");
                    etTitle.setText("");
                    etPrice.setText("");

                    try {
                        HelperFactory.getHelper().getFinanceCardDAO().create(financeCard);
                        SyncHelper.synchronizationPaymentAcc(getActivity(), financeCard, Constants.ITEM_STATE_NEW);
                        cardAdapter.notifyDataSetChanged();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Chains two pickers on one label: a click opens the date picker, and setting a date opens the
     * time picker. Both listeners write into the same calendar, and only the time step updates the
     * label.
     */
    private void initDatePick(final Calendar calendar, final TextView textView) {

        final TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // The date fields were set in onDateSet, so after these two fields the calendar
                // holds the full chosen moment before it is formatted.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Weekday abbreviation, day, month, four-digit year and 24-hour time, formatted in
                // the device's default locale.
                SimpleDateFormat format = new SimpleDateFormat("EE, dd.MM.yyyy HH:mm");
                textView.setText(format.format(calendar.getTime()));

            }
        };


        final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                // DatePicker months are zero-based like Calendar.MONTH, so the value is stored
                // without adjustment.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // The label does not change here; cancelling the time picker leaves the
                // placeholder, and the date stays unset for validFields.
                showTimePickDialog(onTimeSetListener);
            }
        };


        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickDialog(onDateSetListener);
            }
        });
    }

    private void showDatePickDialog(DatePickerDialog.OnDateSetListener onDateSetListener) {
        // A fresh Calendar sets the initial selection, so the picker always opens on today rather
        // than on the date chosen before.
        Calendar cal = Calendar.getInstance();
        DatePickerDialog datePicker
                = new DatePickerDialog(getActivity(), R.style.DialogTheme,
                onDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePicker.setCancelable(true);
        datePicker.show();
    }

    private void showTimePickDialog(TimePickerDialog.OnTimeSetListener onTimeSetListener) {
        Calendar cal = Calendar.getInstance();

        // The last argument selects the 24-hour view, which matches the HH pattern used when
        // formatting the label.
        TimePickerDialog timeDialog = new TimePickerDialog(getActivity(), R.style.DialogTheme,
                onTimeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);

        timeDialog.setCancelable(true);
        timeDialog.show();
    }
}
