/*
 * Activity that works out what a share trade costs or returns. In buy mode that is quantity times
 * rate plus a tiered broker commission, a SEBON fee and a flat transfer fee of 5. In sell mode the
 * commission, SEBON fee and a capital gain tax come off the sale, and a net profit or loss is
 * shown. Calculate, the button handler, validates the inputs and fills the result views, while
 * CheckForSelling switches the form between the two modes. The money values live in shared fields,
 * and CapitalGainTax and ProfitLossCalculator overwrite them as they work, so the order of those
 * calls inside Calculate matters. The remaining public methods open other screens or toggle the
 * slide-out menu.
 */
package com.selvario.nepse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.agimind.widget.SlideHolder;

import java.io.File;
import java.math.BigDecimal;

public class ShareCalculator extends SherlockActivity {

	RadioButton rbPrivate, rbInstitutional, rbBuying, rbSelling;
	EditText etRateOfShares, etNoOfShares, etBuyingPriceAtThatTime;
	TextView tvRawPrice, tvBrokerCom, tvSebon, tvNameTrans, tvActualAmount,
	tvCapitalGainTax, tvProfitOrLoss, tvReceivingOrSellingAmount,
	tvSayingBuyingPrice, tvSayingSellingPrice, tvLabelNoOfShares;

	SlideHolder mSlideHolder;
	/**
	 * Results of the latest calculation. CapitalGainTax and ProfitLossCalculator reuse rawPrice,
	 * brokerComission, sebon and transferFee as scratch space and leave the sale-side values in
	 * them.
	 */
	double rateOfShares, noOfShares, rawPrice, totalPrice,
	perSharePriceWhenBoughtAtThatTime, qtyBoughtAtThatTime, finalPrice,
	brokerComission, sebon, transferFee, capitalGainTax = 0.0;

	LinearLayout llselectInvestmentText, llchooseInvestmentTypeRadioButton,
	llPriceBought, llAllCalculations, llCapitalGainTax, llNetProfitLoss,
	llNameTransfer;
	/**
	 * isItPllus picks the sign shown before each fee. It starts true and is set by
	 * CheckForSelling. isItBuying is read only by NameTransferFee.
	 */
	boolean isItBuying, isInvestorPrivate, isItOkayToCalculate = true,
			isItPllus = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_calculator);

		// For the Action Bar
		ActionBar actionBar = getSupportActionBar();
		// Gives the action bar the app's dark red background from resources.
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.red_dark_background)));


		rbPrivate = (RadioButton) findViewById(R.id.rbPrivate);
		rbInstitutional = (RadioButton) findViewById(R.id.rbInstitutional);
		rbBuying = (RadioButton) findViewById(R.id.rbBuying);
		rbSelling = (RadioButton) findViewById(R.id.rbSelling);

		etRateOfShares = (EditText) findViewById(R.id.etRateOfShares);
		etNoOfShares = (EditText) findViewById(R.id.etNoOfShares);
		etBuyingPriceAtThatTime = (EditText) findViewById(R.id.etWhatPriceYouBought);

		llselectInvestmentText = (LinearLayout) findViewById(R.id.llSelectTypeOfInvestment);
		llchooseInvestmentTypeRadioButton = (LinearLayout) findViewById(R.id.llRadioButtonsForSelectingInvestment);
		llPriceBought = (LinearLayout) findViewById(R.id.llWhatPriceYouBought);
		llAllCalculations = (LinearLayout) findViewById(R.id.llAllCalculations);

		llCapitalGainTax = (LinearLayout) findViewById(R.id.ll_capital_gain_tax);
		llNameTransfer = (LinearLayout) findViewById(R.id.ll_name_transfer_fee);
		llNetProfitLoss = (LinearLayout) findViewById(R.id.ll_net_profit_loss);

		LinearLayout llNepseSelected = (LinearLayout) findViewById(R.id.ll_calculator);
		llNepseSelected.setBackgroundColor(Color.argb(255, 151, 27, 30));

		//for the Text Views that display the final values to the user
		tvRawPrice = (TextView) findViewById(R.id.tvTotalAmount);
		tvBrokerCom = (TextView) findViewById(R.id.tvbroker_commission);
		tvSebon = (TextView) findViewById(R.id.tv_sebon_fee);
		tvNameTrans = (TextView) findViewById(R.id.tv_name_transfer_fee);
		tvActualAmount = (TextView) findViewById(R.id.tv_final_amount);
		tvCapitalGainTax = (TextView) findViewById(R.id.tv_capital_gain_tax);
		tvProfitOrLoss = (TextView) findViewById(R.id.tv_net_profit_loss);

		/*
		 * The two Text Views that say what the Buying Rate and Selling Rate are
		 * respectively
		 */
		tvSayingBuyingPrice = (TextView) findViewById(R.id.tvThatSaysBuyingPrice);
		tvSayingSellingPrice = (TextView) findViewById(R.id.tvThatSaysSellingPrice);

		tvReceivingOrSellingAmount = (TextView) findViewById(R.id.tvForReceivingOrPaying);
		tvLabelNoOfShares = (TextView) findViewById(R.id.tvLablNoOfShares);

		// Slidder
		mSlideHolder = (SlideHolder) findViewById(R.id.slideHolder);
	}

	/**
	 * Click handler for the calculate button. It resets the form, validates, then computes. With
	 * 100 shares at 1000 in buy mode it gives raw 100000, commission 900, SEBON 15 and transfer 5,
	 * so 100920 is payable.
	 */
	public void Calculate(View v) {
		// Hides the image view so the results take its place.
		findViewById(R.id.imageViewThatPicture).setVisibility(View.GONE);
		// Runs first so labels return to black and sections are shown again; the checks below may
		// hide llAllCalculations afterwards.
		CheckWhatToMakeVisible();
		// Hides the soft keyboard so the results are not covered.
		InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etRateOfShares.getWindowToken(), 0);

		// Each invalid field turns its label red and takes focus. Because the checks run in order,
		// the last failing field keeps the focus.
		if (IsEditTextEmpty(etNoOfShares)) {
			tvLabelNoOfShares.setTextColor(Color.RED);
			etNoOfShares.requestFocus();
			llAllCalculations.setVisibility(View.GONE);
		}
		if (IsEditTextEmpty(etRateOfShares)) {
			tvSayingBuyingPrice.setTextColor(Color.RED);
			etRateOfShares.requestFocus();
			llAllCalculations.setVisibility(View.GONE);
		}
		// Only sell mode needs the purchase rate. There tvSayingSellingPrice reads "Buying Rate",
		// so it labels that field.
		if (!rbBuying.isChecked()) {
			if (IsEditTextEmpty(etBuyingPriceAtThatTime)) {
				tvSayingSellingPrice.setTextColor(Color.RED);
				etBuyingPriceAtThatTime.requestFocus();
				llAllCalculations.setVisibility(View.GONE);
			}
		}

		// Nothing is computed unless both quantity and rate parse. The result section then stays
		// hidden, as set above.
		if (!IsEditTextEmpty(etNoOfShares) && !IsEditTextEmpty(etRateOfShares)) {

			rateOfShares = Double.parseDouble(etRateOfShares.getText()
					.toString());
			noOfShares = Double
					.parseDouble(etNoOfShares.getText().toString());

			// If the purchase rate is missing, 0 is used, but the results stay hidden because
			// llAllCalculations was set to GONE. In buy mode the field keeps its old value and is
			// not used.
			if (!rbBuying.isChecked()) {
				if(IsEditTextEmpty(etBuyingPriceAtThatTime)){
					tvSayingSellingPrice.setTextColor(Color.RED);
					llAllCalculations.setVisibility(View.GONE);
					perSharePriceWhenBoughtAtThatTime = 0.0; 
				}else{
					perSharePriceWhenBoughtAtThatTime = Double.parseDouble(etBuyingPriceAtThatTime
							.getText().toString());
				}

			}
		

			rawPrice = (rateOfShares * noOfShares);
			// Commission and SEBON are charged on the trade value in both modes. Only whether they
			// are added or subtracted differs below.
			brokerComission = GetTheDamnComission(rawPrice);
			sebon = SEBONCommission(rawPrice);
			tvRawPrice.setVisibility(View.GONE);
			tvBrokerCom.setVisibility(View.GONE);
			tvSebon.setVisibility(View.GONE);
			tvNameTrans.setVisibility(View.GONE);
			tvActualAmount.setVisibility(View.GONE);
			if (rbBuying.isChecked()) {
				// The 5 added here matches the transferFee shown just below.
				finalPrice = rawPrice + brokerComission + sebon + 5;
				tvRawPrice.setVisibility(View.VISIBLE);
				tvBrokerCom.setVisibility(View.VISIBLE);
				tvSebon.setVisibility(View.VISIBLE);
				tvNameTrans.setVisibility(View.VISIBLE);
				tvActualAmount.setVisibility(View.VISIBLE);
				transferFee = 5.0;

			}
			if (!rbBuying.isChecked()) { // if you are selling
				// This call overwrites rawPrice, brokerComission and sebon. It finishes with the
				// values for the sale side, which are the same as the ones computed above because
				// it is passed rateOfShares and noOfShares. That keeps finalPrice right.
				capitalGainTax = CapitalGainTax(noOfShares,
						perSharePriceWhenBoughtAtThatTime, rateOfShares);
				finalPrice = rawPrice - brokerComission - sebon
						- capitalGainTax;
				tvRawPrice.setVisibility(View.VISIBLE);
				// Selling shows a transfer fee of zero. Its row is hidden by
				// CheckWhatToMakeVisible.
				transferFee = 0;
				tvBrokerCom.setVisibility(View.VISIBLE);
				tvSebon.setVisibility(View.VISIBLE);
				tvNameTrans.setVisibility(View.VISIBLE);
				tvActualAmount.setVisibility(View.VISIBLE);
				tvCapitalGainTax.setVisibility(View.VISIBLE);
				tvProfitOrLoss.setVisibility(View.VISIBLE);
			}

			// Rounds to two decimals as a plain number. 1234.567 becomes 1234.57, ten million
			// 10000000.00.
			tvRawPrice.setText("" + BigDecimal.valueOf(Math.round(rawPrice * 100.0), 2));
			tvBrokerCom.setText(CheckWhatSignToPut(isItPllus)
					+ (BigDecimal.valueOf(Math.round(brokerComission * 100.0), 2)) + "");
			tvSebon.setText(CheckWhatSignToPut(isItPllus)
					+ (BigDecimal.valueOf(Math.round(sebon * 100.0), 2)) + "");

			tvNameTrans.setText(CheckWhatSignToPut(isItPllus)
					+ (BigDecimal.valueOf(Math.round(transferFee * 100.0), 2)) + "");
			tvActualAmount.setText("" + BigDecimal.valueOf(Math.round(finalPrice * 100.0), 2));

			if (!rbBuying.isChecked()) {

				tvCapitalGainTax.setText(CheckWhatSignToPut(isItPllus)
						+ (BigDecimal.valueOf(Math.round(capitalGainTax * 100.0), 2)) + "");

				// Called after the fee views are filled, since it overwrites the shared fields
				// again.
				double profitLoss = ProfitLossCalculator(noOfShares,
						perSharePriceWhenBoughtAtThatTime, rateOfShares);
				tvProfitOrLoss.setText("" + BigDecimal.valueOf(Math.round(profitLoss * 100.0), 2));
			}
		}

	}
	
	/**
	 * Shows every result section, then hides the ones the current mode does not use. Buying hides
	 * capital gain tax and profit/loss, and selling hides the transfer fee.
	 */
	private void CheckWhatToMakeVisible(){
		tvLabelNoOfShares.setTextColor(Color.BLACK);
		tvSayingBuyingPrice.setTextColor(Color.BLACK);
		tvSayingSellingPrice.setTextColor(Color.BLACK);
		llAllCalculations.setVisibility(View.VISIBLE);
		llCapitalGainTax.setVisibility(View.VISIBLE);
		llNetProfitLoss.setVisibility(View.VISIBLE);
		llNameTransfer.setVisibility(View.VISIBLE);
		tvReceivingOrSellingAmount.setText(" ");
		
		if (rbBuying.isChecked()) {
			llCapitalGainTax.setVisibility(View.GONE);
			llNetProfitLoss.setVisibility(View.GONE);
			tvReceivingOrSellingAmount.setText("Amount Payable");
		}

		if (!rbBuying.isChecked()) {
			llNameTransfer.setVisibility(View.GONE);
			tvReceivingOrSellingAmount.setText("Amount Receivable");
		}
		
	}

	/**
	 * Tiered broker commission: 1% up to 50000, 0.9% up to 500000, 0.8% up to 1000000, and 0.7% up
	 * to 60000000. A total of 0 or less, or above 60000000, gives 0. Example: 100000 falls in the
	 * second tier and gives 900. Each upper bound is inclusive, so exactly 50000 gives 500.
	 */
	private double GetTheDamnComission(double rawTotal) {
		double commission = 0.0;
		if (rawTotal <= 50000 & rawTotal > 0)// for rawTotal between 0 - 50000
			commission = rawTotal * 0.01; // 1 percent commission
		else if (rawTotal <= 500000 & rawTotal > 50000)// for rawTotal between
														// 50000 - 500000
			commission = rawTotal * 0.009; // 0.9% commission
		else if (rawTotal <= 1000000 & rawTotal > 500000) // for rawTotal
															// between 500000 -
															// 1000000
			commission = rawTotal * 0.008; // 0.8% commission
		else if (rawTotal <= 60000000 & rawTotal > 1000000) // for rawTotal
															// between 1000000 -
															// 60000000
			commission = rawTotal * 0.007; // 0.7% commission
		return commission;
	}

	/**
	 * Radio handler for the buy/sell choice. In sell mode the rate field is relabelled "Selling
	 * Rate", and the investor-type and purchase-price inputs appear. Fees are prefixed "-" in sell
	 * mode and "+" in buy mode.
	 */
	public void CheckForSelling(View v) {
		tvLabelNoOfShares.setTextColor(Color.BLACK);
		tvSayingBuyingPrice.setTextColor(Color.BLACK);
		tvSayingSellingPrice.setTextColor(Color.BLACK);

		if (rbBuying.isChecked() != true) {
			isItPllus = false;
			llchooseInvestmentTypeRadioButton.setVisibility(View.VISIBLE);
			llselectInvestmentText.setVisibility(View.VISIBLE);
			llPriceBought.setVisibility(View.VISIBLE);
			tvSayingBuyingPrice.setText("Selling Rate");
			tvSayingSellingPrice.setText("Buying Rate");

		} else {
			isItPllus = true;
			// Only the rate label is reset here. The purchase-price label is hidden along with its
			// row.
			tvSayingBuyingPrice.setText("Buying Price");
			llchooseInvestmentTypeRadioButton.setVisibility(View.GONE);
			llselectInvestmentText.setVisibility(View.GONE);
			llPriceBought.setVisibility(View.GONE);

		}
	}

	public String CheckWhatSignToPut(boolean thatSign) {
		if (thatSign)
			return "+";
		else
			return "-";
	}

	/**
	 * A flat 0.015% of the trade value: 100000 gives 15.
	 */
	private double SEBONCommission(double rawTotal) {
		return rawTotal * 0.00015;
	}

	/**
	 * Gives 5 when isItBuying is true and 0 otherwise. It is used on the sale side of the gain
	 * calculations.
	 */
	private double NameTransferFee() {
		double theTaxForTransfer = 0;
		if (isItBuying)
			theTaxForTransfer = 5;
		else
			theTaxForTransfer = 0;
		return theTaxForTransfer;
	}

	/**
	 * Gain is the sale proceeds minus the full purchase cost, fees included. Buying 100 at 1000
	 * costs 100920. Selling at 1200 brings 120000 − 1080 − 18 − NameTransferFee(), which is 118902
	 * when that fee is 0. The gain of 17982 is taxed at 5% (899.1) for a private investor or 10%
	 * (1798.2) for an institutional one. A gain of zero or less gives no tax.
	 */
	private double CapitalGainTax(double numberOfShares, double rateBought,
			double rateBeingSold) {
		Double boughtPayingThisMuch;
		Double soldGettingThisMuch;
		rawPrice = (rateBought * numberOfShares);
		brokerComission = GetTheDamnComission(rawPrice);
		sebon = SEBONCommission(rawPrice);
		transferFee = NameTransferFee();
		// The 5 is a fixed purchase transfer fee and does not depend on transferFee.
		boughtPayingThisMuch = rawPrice + brokerComission + sebon + 5;
		rawPrice = (rateBeingSold * numberOfShares);
		brokerComission = GetTheDamnComission(rawPrice);
		sebon = SEBONCommission(rawPrice);
		soldGettingThisMuch = rawPrice - brokerComission - sebon
				- NameTransferFee();
		double tempCGT;
		if (soldGettingThisMuch - boughtPayingThisMuch > 0) { // if the $ value
															// that you sold for
															// was bigger than
															// what you bought
															// it for,
			// there should be capital gains
			if (rbInstitutional.isChecked() != true) // if you bought it for
														// private investment
														// then 5% Capital Gain
														// Tax is applied
				tempCGT = 0.05
						* (soldGettingThisMuch - boughtPayingThisMuch);
			else
				tempCGT = 0.1 * (soldGettingThisMuch - boughtPayingThisMuch); // for
																				// institutional
																				// investment
																				// 10
																				// percent
																				// is
																				// applied

			return tempCGT;
		} else
			return 0;
	}

	/**
	 * Net result of the sale: proceeds minus purchase cost, each worked out as in CapitalGainTax,
	 * minus the capital gain tax. In the example above that is 17982 − 899.1 = 17082.9. The tax
	 * call reads the noOfShares, perSharePriceWhenBoughtAtThatTime and rateOfShares fields, not
	 * its own parameters. Calculate passes those same fields, so the results agree.
	 */
	private double ProfitLossCalculator(double numberOfShares,
			double rateBought, double rateBeingSold) {
		Double boughtPayingThisMuch;
		Double soldGettingThisMuch;
		rawPrice = (rateBought * numberOfShares);

		brokerComission = GetTheDamnComission(rawPrice);
		sebon = SEBONCommission(rawPrice);
		transferFee = NameTransferFee();
		boughtPayingThisMuch = rawPrice + brokerComission + sebon + 5;
		rawPrice = (rateBeingSold * numberOfShares);
		brokerComission = GetTheDamnComission(rawPrice);
		sebon = SEBONCommission(rawPrice);
		soldGettingThisMuch = rawPrice - brokerComission - sebon
				- NameTransferFee();
		return soldGettingThisMuch
				- boughtPayingThisMuch
				- CapitalGainTax(noOfShares,
						perSharePriceWhenBoughtAtThatTime, rateOfShares);

	} // the method to calculate the profits or losses you made selling shares.

	/**
	 * Whitespace-only input, or text that is not a number such as a lone ".", counts as empty.
	 */
	private boolean IsEditTextEmpty(EditText view) {
		// Text that parses, including "NaN" or "Infinity", is not treated as empty.
		boolean isEmpty = false;
		String tempStr = view.getText().toString().trim();
		if (tempStr.length() < 1)
			isEmpty = true;
		else
			isEmpty = false;
		// A blank string also fails to parse, so this catch would flag it even without the length
		// check.
		try {
			Double.parseDouble(tempStr);
		} catch (NumberFormatException e) {
			isEmpty = true;
		}
		return isEmpty;
	}

	// Methods for Slider and Action Bar
	public boolean onCreateOptionsMenu(Menu menu) {
		// Makes the home icon clickable so onOptionsItemSelected gets android.R.id.home.
		getSupportActionBar().setHomeButtonEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// The home icon opens or closes the slide menu. Any other item returns false so it is left
		// unhandled here.
		switch (item.getItemId()) {
		case android.R.id.home:
			mSlideHolder.toggle();
			break;
		default:
			retVal = false;
			break;
		}
		return retVal;
	}

	/**
	 * Menu handlers each take a View so they can serve as click callbacks. Each one starts the
	 * matching activity.
	 */
	public void LiveShares(View v) {
		startActivity(new Intent(this, NepseStartingPlace.class));
	}

	public void TopPlayers(View v) {
		startActivity(new Intent(this, TurnOvers.class));
	}

	public void MarketSummary(View v) {
		startActivity(new Intent(this, MarketInformation.class));
	}

	public void StatusAndIndices(View v) {
		startActivity(new Intent(this, StatusAndIndices.class));
	}

	public void GoldFuelSilver(View v) {
		startActivity(new Intent(this, GoldSilverFuel.class));
	}

	public void ExchangeRates(View v) {
		startActivity(new Intent(this, ExchangeRates.class));
	}

	public void showBrokersList(View view) {
		startActivity(new Intent(this, BrokersList.class));
	}

	public void Login(View v) {
		startActivity(new Intent(this, LoginActivity.class));
	}

	public void Companies(View view) {
		startActivity(new Intent(this, ListedCompanies.class));
	}

	public void FinancialNews(View v) {
		startActivity(new Intent(this, NewsNepse.class));
	}

	/**
	 * This screen is already showing, so its menu entry only closes the slider.
	 */
	public void ShareCalculator(View view) {
		mSlideHolder.toggle();
	}

	public void contactUs(View view) {
		startActivity(new Intent(this, ContactUs.class));
	}

	/**
	 * Shows the calculator image from external storage when the card is mounted and the file
	 * exists. When the file is missing, the image is hidden and calculatorVersion is saved as 0 in
	 * the private nepsePrefs preferences. Read-only or unavailable storage is only logged.
	 */
	private void displayTheAd() {
		// Check state
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Log.d("PhotoCard - Permission", "can read and write");
			File pathToGallery = new File(Environment
					.getExternalStorageDirectory(),
					"/nepse_data/calculator.png");

			if (pathToGallery.exists()) {
				ImageView iv = (ImageView) findViewById(R.id.imageViewThatPicture);
				Bitmap bMap1 = BitmapFactory
						.decodeFile("/sdcard/nepse_data/calculator.png");
				iv.setImageBitmap(bMap1);
				iv.setAdjustViewBounds(true);
			} else {
				findViewById(R.id.imageViewThatPicture).setVisibility(View.GONE);
				SharedPreferences nepsePrefs = getSharedPreferences(
						"nepsePrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = nepsePrefs.edit();
				editor.putInt("calculatorVersion", 0); // save your values in
														// the nepsePrefs
														// Shared Preference
				editor.commit();
			}

		} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Log.d("PhotoCard - Permission", "can read but cant write");
		} else { // something else is wrong. it may be one of many other
					// states, but all we need to know is we can neither read
					// nor write
			Log.d("PhotoCard - Permission", "can't read and write");
		}

	}

}
