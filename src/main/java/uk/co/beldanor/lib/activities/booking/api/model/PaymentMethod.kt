package uk.co.beldanor.lib.activities.booking.api.model

import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.DrawableRes
import com.google.gson.annotations.SerializedName
import uk.co.beldanor.lib.R

/**
 * A stored payment method of the user. default is 1 for the user's default method. The brand comes
 * as a Brand name (e.g. "VISA"); a missing or unknown brand reads as UNKNOWN.
 */
data class PaymentMethod(
    @SerializedName("paymentMethodBrandRef") private val brand: Brand?,
    val paymentMethodLabel: String?,
    val paymentMethodRef: String?,
    val default: Int,
    val userPaymentMethodIx: String?
) : Parcelable {

  val paymentMethodBrandRef: Brand
    get() = brand ?: Brand.UNKNOWN

  /**
   * Card brands with their icons, the same icons Card.getTypeCompletion gives stored cards.
   */
  enum class Brand(@DrawableRes val icon: Int) {
    VISA(R.drawable.ic_card_visa),
    MASTERCARD(R.drawable.ic_card_mastercard),
    AMEX(R.drawable.ic_card_amex),
    MAESTRO(R.drawable.ic_card_maestro),
    UNKNOWN(R.drawable.ic_card_unknown)
  }

  /**
   * Writes the fields in exactly the order CREATOR reads them.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(brand?.name)
    parcel.writeString(paymentMethodLabel)
    parcel.writeString(paymentMethodRef)
    parcel.writeInt(default)
    parcel.writeString(userPaymentMethodIx)
  }

  override fun describeContents(): Int = 0

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<PaymentMethod> {
      override fun createFromParcel(parcel: Parcel): PaymentMethod = PaymentMethod(
          parcel.readString()?.let { Brand.valueOf(it) },
          parcel.readString(),
          parcel.readString(),
          parcel.readInt(),
          parcel.readString()
      )

      override fun newArray(size: Int): Array<PaymentMethod?> = arrayOfNulls(size)
    }
  }
}
