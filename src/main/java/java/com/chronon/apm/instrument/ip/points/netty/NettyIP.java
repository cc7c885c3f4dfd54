/*
 * Hooks DefaultChannelPipeline.fireChannelRead so that NettyTracerFactory sees each inbound
 * message. The point's own job is only to select that one method by its exact descriptor on the
 * concrete pipeline class.
 */
package java.com.chronon.apm.instrument.ip.points.netty;

import java.com.chronon.apm.instrument.ip.InstrumentationPoint;
import java.com.chronon.apm.instrument.ip.clspoints.InterfacePoint;
import java.com.chronon.apm.instrument.ip.methodpoints.MethodPoint;
import java.com.chronon.apm.instrument.tracers.NettyTracerFactory;

/**
 * Netty 4's pipeline passing an inbound message to its handlers; the factory only records the app
 * server info (Play) and traces nothing. The descriptor is the real method, not the bridge that
 * returns ChannelInboundInvoker.
 */
public class NettyIP extends InstrumentationPoint {

  public NettyIP() {
    super(new InterfacePoint("io.netty.channel.DefaultChannelPipeline"),
        new MethodPoint("fireChannelRead", "(Ljava/lang/Object;)Lio/netty/channel/ChannelPipeline;"),
        new NettyTracerFactory()
    );
  }
}
