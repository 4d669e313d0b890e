/*
 * Parses a `ProtoMessage` from a stream in `c` and rethrows `v_2` failures as `d_2`; `a` is the
 * default instance, and `b` passes the message and stream to `h`.
 */
package proto

import Y1.L_2
import Y1.d_2
import androidx.glance.appwidget.protobuf.v_2
import java.io.InputStream
import java.io.OutputStream

object ProtoSerializer : L_2<ProtoMessage> {
    override val a: ProtoMessage = ProtoMessage.getDefaultInstance()

    override suspend fun c(input: InputStream) = try {
        ProtoMessage.parseFrom(input)
    } catch (exception: v_2) {
        throw d_2("Cannot read proto.", exception)
    }

    override suspend fun b(t: ProtoMessage, output: OutputStream)  {
        t.h(output)
    }
}
