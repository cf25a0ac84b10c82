/*
 * Computes share-trade charges: a tiered broker commission, a flat-rate SEBON fee, a buy-only
 * name-transfer fee, and a capital gains tax built from them.
 */
package com.selvario.nepse;

public class CalculatorAxioms {
	double commission;// broker-commision

	double sebon;
	double nameTransfer;
	double capitalGainTax;
	boolean isPurchase, isInstitutional;

	public double getBrokerComission(double totalValueOfTransaction) {
		double commission = 0.00;
		// Brackets by trade value: 1% up to 50,000, 0.9% up to 500,000, 0.8% up to 1,000,000, 0.7%
		// up to 60,000,000; zero, negative or larger values get 0. For 100,000 this gives 900. The
		// local commission hides the field, which stays untouched.
		if (totalValueOfTransaction <= 50000 &  totalValueOfTransaction > 0) {
			commission = 0.01 * totalValueOfTransaction;
		} else if ((totalValueOfTransaction <= 500000) & (totalValueOfTransaction > 50000)) {

			commission = 0.009 * totalValueOfTransaction;
		} else if ((totalValueOfTransaction <= 1000000) & (totalValueOfTransaction > 500000)) {
			commission = 0.008 * totalValueOfTransaction;
		} else if ((totalValueOfTransaction <= 60000000)
				& (totalValueOfTransaction > 1000000)) {
			commission = 0.007 * totalValueOfTransaction;
		}
		return commission;

	}

	public double getSEBONCommission(double totalValueOfTransaction) {
		return 0.00015 * totalValueOfTransaction;
	}

	// name transfer fee applies only when buying
	private double getNameTransferFee(boolean isItBuying) {
		if (isItBuying) {
			return 5.00;
		}
		return 0.00;
	}

	public double CapitalGainTax(double numberOfShares, double rateBoughtAt,
			double rateSoldAt, boolean isShareInstitutional) {
		// Gain is net sale proceeds minus total purchase cost. Example: 100 shares bought at 500
		// cost 50,000 + 500 + 7.5 + 5 = 50,512.5; sold at 600 they net 60,000 − 540 − 9 − 5 =
		// 59,446; the 8,933.5 gain is taxed 893.35, or 446.675 if institutional.
		double rawPrice = rateBoughtAt * numberOfShares;
		double shareBrokerComission = getBrokerComission(rawPrice);
		double shareSEBONcommission = getSEBONCommission(rawPrice);
		double nameTransferFeesPurchase = getNameTransferFee(true);
		double nameTransferFeesSales = getNameTransferFee(true);
		double salePrice = rateSoldAt * numberOfShares;

		Double boughtPayingThisMuch = rawPrice + shareBrokerComission
				+ shareSEBONcommission + nameTransferFeesPurchase;
		Double soldGettingThisMuch = salePrice - getBrokerComission(salePrice)
				- getSEBONCommission(salePrice) - nameTransferFeesSales;
		if ((soldGettingThisMuch - boughtPayingThisMuch)  <= 0.0) {
			return 0.00;
		}
		
		if (isShareInstitutional) {
			return (soldGettingThisMuch - boughtPayingThisMuch)*0.05;
		}
		return (soldGettingThisMuch - boughtPayingThisMuch) * 0.10;
	}
}
