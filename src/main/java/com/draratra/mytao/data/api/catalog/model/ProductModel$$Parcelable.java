/*
 * Flattens a ProductModel into an Android Parcel and rebuilds it, while keeping object identity
 * within one parcel. write first emits an identity number. Only on the object's first appearance
 * does it follow that with the string fields and both prices, which go through
 * PriceModel$$Parcelable; a repeat appearance emits the number alone. read mirrors this: a number
 * it has seen returns the instance already built, and a new number builds a fresh product from the
 * fields in the same order. CREATOR and writeToParcel each start a new IdentityCollection, so
 * identity numbers mean something only inside a single parcel.
 */
package com.draratra.mytao.data.api.catalog.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ProductModel$$Parcelable
    implements Parcelable, ParcelWrapper<ProductModel>
{

  /**
   * The product this wrapper carries; getParcel returns it as given to the constructor, or as
   * rebuilt by read.
   */
  private ProductModel productModel$$0;
  public static final ProductModel$$Parcelable.Creator<ProductModel$$Parcelable> CREATOR = new ProductModel$$Parcelable.Creator<ProductModel$$Parcelable>() {


    @Override
    public ProductModel$$Parcelable createFromParcel(Parcel parcel) {
      // A new identity map per incoming parcel, so numbers from another parcel can never match
      // here.
      return new ProductModel$$Parcelable(read(parcel, new IdentityCollection()));
    }


    @Override
    public ProductModel$$Parcelable[] newArray(int size) {
      return new ProductModel$$Parcelable[size] ;
    }

  }
  ;

  public ProductModel$$Parcelable(ProductModel productModel$$2) {
    productModel$$0 = productModel$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    write(productModel$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(ProductModel productModel$$1, Parcel parcel$$1, int flags, IdentityCollection identityMap$$0) {
    // getKey gives -1 for an object not yet written to this parcel, which sends control to the
    // full write below.
    int identity$$0 = identityMap$$0 .getKey(productModel$$1);
    if (identity$$0 != -1) {
      parcel$$1 .writeInt(identity$$0);
    }  else {
      // put assigns the object a new number; the reader reserves a slot for that same number
      // before reading the fields.
      parcel$$1 .writeInt(identityMap$$0 .put(productModel$$1));
      // This field order is the wire format; read must take the same fields in exactly this order,
      // or each later value lands in the wrong field.
      parcel$$1 .writeString(productModel$$1 .pictoUrl);
      parcel$$1 .writeString(productModel$$1 .code);
      parcel$$1 .writeString(productModel$$1 .detailsUrl);
      // Passing the same identity map keeps one numbering across the product and its nested
      // prices.
      PriceModel$$Parcelable.write(productModel$$1 .price, parcel$$1, flags, identityMap$$0);
      parcel$$1 .writeString(productModel$$1 .imageURL);
      parcel$$1 .writeString(productModel$$1 .name);
      PriceModel$$Parcelable.write(productModel$$1 .discountPrice, parcel$$1, flags, identityMap$$0);
      parcel$$1 .writeString(productModel$$1 .currency);
      parcel$$1 .writeString(productModel$$1 .seoName);
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public ProductModel getParcel() {
    return productModel$$0;
  }

  public static ProductModel read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
    int identity$$1 = parcel$$2 .readInt();
    if (identityMap$$1 .containsKey(identity$$1)) {
      // A number that is reserved but not yet filled belongs to an object whose fields are still
      // being read, so returning it would hand out a half-built instance.
      if (identityMap$$1 .isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((ProductModel) identityMap$$1 .get(identity$$1));
    }
    int key$$4 = identityMap$$1 .reserve();
    ProductModel productModel$$3 = new ProductModel();
    // The product is registered before its fields are read, so nested reads that refer back to it
    // can find it.
    identityMap$$1 .put(key$$4, productModel$$3);
    productModel$$3 .pictoUrl = parcel$$2 .readString();
    productModel$$3 .code = parcel$$2 .readString();
    productModel$$3 .detailsUrl = parcel$$2 .readString();
    productModel$$3 .price = PriceModel$$Parcelable.read(parcel$$2, identityMap$$1);
    productModel$$3 .imageURL = parcel$$2 .readString();
    productModel$$3 .name = parcel$$2 .readString();
    productModel$$3 .discountPrice = PriceModel$$Parcelable.read(parcel$$2, identityMap$$1);
    productModel$$3 .currency = parcel$$2 .readString();
    productModel$$3 .seoName = parcel$$2 .readString();
    // Storing it under the writer's number lets later repeat references in the same parcel resolve
    // to this instance.
    identityMap$$1 .put(identity$$1, productModel$$3);
    return productModel$$3;
  }

}
