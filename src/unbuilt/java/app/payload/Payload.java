/*
 * Immutable message with one PayloadContent field exposed as proto tag 1, built through its
 * Builder. toByteArray returns the bytes from a static helper that receives the whole object.
 */
package app.payload;

import com.google.firebase.messaging.m0_2;

import proto.ProtoField;

public final class Payload {
    private final PayloadContent data;

    Payload(PayloadContent data) {
        this.data = data;
    }

    @ProtoField(tag = 1)
    public PayloadContent getData() {
        return data;
    }

    public byte[] toByteArray() {
        return m0_2.a(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        /**
         * Data stays null until setData is called, so calling build() without it yields a Payload
         * whose getData() returns null.
         */
        private PayloadContent data = null;

        Builder() {
        }

        public Builder setData(PayloadContent data) {
            this.data = data;
            return this;
        }

        public Payload build() {
            return new Payload(data);
        }
    }

    private static final Payload DEFAULT =
            builder()
                    .build();
    
}
