/*
 * Defines the gRPC client and server plumbing for a speech-recognition service with two calls: a
 * bidirectional stream that takes StreamingRecognizeRequest messages and returns
 * StreamingRecognizeResponse messages, and a unary Health call. Both method descriptors and the
 * service descriptor are built lazily on first use and cached in volatile static fields, with
 * protobuf-lite marshallers derived from each message's default instance. Clients choose one of
 * three stub styles from newStub, newBlockingStub or newFutureStub, and only the async stub can
 * open the recognition stream. On the server, bindService pairs each descriptor with a
 * MethodHandlers instance that routes calls by a numeric method id to an AsyncService
 * implementation.
 */
package com.peldavo.claw.asr.proto;

/**
 * <pre>
 * =============================================================================
 * 服务定义
 * =============================================================================
 * </pre>
 */
public final class StreamingASRGrpc {

  /**
   * The class holds only static members and nested types, so it is never instantiated.
   */
  private StreamingASRGrpc() {}

  /**
   * Fully qualified service name that prefixes each full method name, giving for example
   * "qwen3asr.streaming.v1.StreamingASR/RecognizeStream", and also names the ServiceDescriptor;
   * client and server must agree on it for calls to route.
   */
  public static final java.lang.String SERVICE_NAME = "qwen3asr.streaming.v1.StreamingASR";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.peldavo.claw.asr.proto.StreamingRecognizeRequest,
      com.peldavo.claw.asr.proto.StreamingRecognizeResponse> getRecognizeStreamMethod;

  /**
   * Returns the cached descriptor for the bidirectional recognition call and builds it on the
   * first request. The local copy avoids a second volatile read on the fast path, and the second
   * null check inside the lock makes concurrent first callers all share one instance.
   */
  public static io.grpc.MethodDescriptor<com.peldavo.claw.asr.proto.StreamingRecognizeRequest,
      com.peldavo.claw.asr.proto.StreamingRecognizeResponse> getRecognizeStreamMethod() {
    io.grpc.MethodDescriptor<com.peldavo.claw.asr.proto.StreamingRecognizeRequest, com.peldavo.claw.asr.proto.StreamingRecognizeResponse> getRecognizeStreamMethod;
    if ((getRecognizeStreamMethod = StreamingASRGrpc.getRecognizeStreamMethod) == null) {
      synchronized (StreamingASRGrpc.class) {
        if ((getRecognizeStreamMethod = StreamingASRGrpc.getRecognizeStreamMethod) == null) {
          // BIDI_STREAMING lets both sides send any number of messages over one call. The
          // marshallers are derived from default instances so the lite runtime knows how to parse
          // each message type.
          StreamingASRGrpc.getRecognizeStreamMethod = getRecognizeStreamMethod =
              io.grpc.MethodDescriptor.<com.peldavo.claw.asr.proto.StreamingRecognizeRequest, com.peldavo.claw.asr.proto.StreamingRecognizeResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "RecognizeStream"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.asr.proto.StreamingRecognizeRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.asr.proto.StreamingRecognizeResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getRecognizeStreamMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.peldavo.claw.asr.proto.HealthRequest,
      com.peldavo.claw.asr.proto.HealthResponse> getHealthMethod;

  /**
   * Uses the same lazy double-checked pattern as the stream descriptor, but for a unary call with
   * one HealthRequest in and one HealthResponse out.
   */
  public static io.grpc.MethodDescriptor<com.peldavo.claw.asr.proto.HealthRequest,
      com.peldavo.claw.asr.proto.HealthResponse> getHealthMethod() {
    io.grpc.MethodDescriptor<com.peldavo.claw.asr.proto.HealthRequest, com.peldavo.claw.asr.proto.HealthResponse> getHealthMethod;
    if ((getHealthMethod = StreamingASRGrpc.getHealthMethod) == null) {
      synchronized (StreamingASRGrpc.class) {
        if ((getHealthMethod = StreamingASRGrpc.getHealthMethod) == null) {
          StreamingASRGrpc.getHealthMethod = getHealthMethod =
              io.grpc.MethodDescriptor.<com.peldavo.claw.asr.proto.HealthRequest, com.peldavo.claw.asr.proto.HealthResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Health"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.asr.proto.HealthRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.asr.proto.HealthResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getHealthMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static StreamingASRStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets AbstractStub create fresh stubs from a channel and options;
    // build() in each stub class does the same when options change, such as when a deadline is
    // attached.
    io.grpc.stub.AbstractStub.StubFactory<StreamingASRStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<StreamingASRStub>() {
        @java.lang.Override
        public StreamingASRStub newStub(io.grpc.Channel channel, io.grpc.CallOptions options) {
          return new StreamingASRStub(channel, options);
        }
      };
    return StreamingASRStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static StreamingASRBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The blocking stub offers only health, because the recognition stream is bidirectional and
    // has no blocking form here.
    io.grpc.stub.AbstractStub.StubFactory<StreamingASRBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<StreamingASRBlockingStub>() {
        @java.lang.Override
        public StreamingASRBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions options) {
          return new StreamingASRBlockingStub(channel, options);
        }
      };
    return StreamingASRBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static StreamingASRFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Like the blocking stub, the future stub exposes only health.
    io.grpc.stub.AbstractStub.StubFactory<StreamingASRFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<StreamingASRFutureStub>() {
        @java.lang.Override
        public StreamingASRFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions options) {
          return new StreamingASRFutureStub(channel, options);
        }
      };
    return StreamingASRFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * =============================================================================
   * 服务定义
   * =============================================================================
   * </pre>
   */
  public interface AsyncService {

    /**
     * <pre>
     * 双向流式语音转文本。
     * 客户端发送初始配置，然后发送音频块。
     * </pre>
     */
    default io.grpc.stub.StreamObserver<com.peldavo.claw.asr.proto.StreamingRecognizeRequest> recognizeStream(
        io.grpc.stub.StreamObserver<com.peldavo.claw.asr.proto.StreamingRecognizeResponse> responseObserver) {
      // By default the server replies UNIMPLEMENTED to the client. An implementation overrides
      // this to return the observer that receives the client's config, audio and finish messages.
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getRecognizeStreamMethod(), responseObserver);
    }

    /**
     * <pre>
     * 健康/状态端点
     * </pre>
     */
    default void health(com.peldavo.claw.asr.proto.HealthRequest request,
        io.grpc.stub.StreamObserver<com.peldavo.claw.asr.proto.HealthResponse> responseObserver) {
      // Reports UNIMPLEMENTED until an implementation overrides it.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getHealthMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service StreamingASR.
   * <pre>
   * =============================================================================
   * 服务定义
   * =============================================================================
   * </pre>
   */
  public static abstract class StreamingASRImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Declared final so subclasses cannot change the binding; they override only the AsyncService
     * methods, which bindService wires to the descriptors.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return StreamingASRGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service StreamingASR.
   * <pre>
   * =============================================================================
   * 服务定义
   * =============================================================================
   * </pre>
   */
  public static final class StreamingASRStub
      extends io.grpc.stub.AbstractAsyncStub<StreamingASRStub> {
    private StreamingASRStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected StreamingASRStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // Called by AbstractStub's with... methods to produce a copy that carries new CallOptions,
      // leaving the original stub unchanged.
      return new StreamingASRStub(channel, callOptions);
    }

    /**
     * <pre>
     * 双向流式语音转文本。
     * 客户端发送初始配置，然后发送音频块。
     * </pre>
     */
    public io.grpc.stub.StreamObserver<com.peldavo.claw.asr.proto.StreamingRecognizeRequest> recognizeStream(
        io.grpc.stub.StreamObserver<com.peldavo.claw.asr.proto.StreamingRecognizeResponse> responseObserver) {
      // Returns the request observer immediately. The caller writes requests into it and must call
      // onCompleted or onError to half-close, while responses arrive on responseObserver.
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getRecognizeStreamMethod(), getCallOptions()), responseObserver);
    }

    /**
     * <pre>
     * 健康/状态端点
     * </pre>
     */
    public void health(com.peldavo.claw.asr.proto.HealthRequest request,
        io.grpc.stub.StreamObserver<com.peldavo.claw.asr.proto.HealthResponse> responseObserver) {
      // Does not block; the single response or the error is delivered to responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getHealthMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service StreamingASR.
   * <pre>
   * =============================================================================
   * 服务定义
   * =============================================================================
   * </pre>
   */
  public static final class StreamingASRBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<StreamingASRBlockingStub> {
    private StreamingASRBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected StreamingASRBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new StreamingASRBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * 健康/状态端点
     * </pre>
     */
    public com.peldavo.claw.asr.proto.HealthResponse health(com.peldavo.claw.asr.proto.HealthRequest request) {
      // Blocks the calling thread until the response arrives; a failed call surfaces as a
      // StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getHealthMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service StreamingASR.
   * <pre>
   * =============================================================================
   * 服务定义
   * =============================================================================
   * </pre>
   */
  public static final class StreamingASRFutureStub
      extends io.grpc.stub.AbstractFutureStub<StreamingASRFutureStub> {
    private StreamingASRFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected StreamingASRFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new StreamingASRFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * 健康/状态端点
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.peldavo.claw.asr.proto.HealthResponse> health(
        com.peldavo.claw.asr.proto.HealthRequest request) {
      // Returns at once; the future completes with the response or fails with the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getHealthMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids are used only inside MethodHandlers to select which service method a handler
   * instance invokes, so each must be unique.
   */
  private static final int METHODID_HEALTH = 0;
  private static final int METHODID_RECOGNIZE_STREAM = 1;

  /**
   * One class implements all four handler interfaces so a single type can serve every call kind.
   * Each instance is tied to one method id by its constructor.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Unary entry point. Only Health is bound as unary, so any other id means a handler was
      // registered with the wrong call type, and it fails with an AssertionError.
      switch (methodId) {
        case METHODID_HEALTH:
          serviceImpl.health((com.peldavo.claw.asr.proto.HealthRequest) request,
              (io.grpc.stub.StreamObserver<com.peldavo.claw.asr.proto.HealthResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Streaming entry point. RecognizeStream is the only method registered as bidirectional, so
      // it is the only id accepted here.
      switch (methodId) {
        case METHODID_RECOGNIZE_STREAM:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.recognizeStream(
              (io.grpc.stub.StreamObserver<com.peldavo.claw.asr.proto.StreamingRecognizeResponse>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server definition by pairing each descriptor with a ServerCalls adapter of the
   * matching call type and a handler that carries that method's id. Giving the stream id to
   * asyncUnaryCall, or the reverse, would reach the AssertionError in invoke.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getRecognizeStreamMethod(),
          io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
            new MethodHandlers<
              com.peldavo.claw.asr.proto.StreamingRecognizeRequest,
              com.peldavo.claw.asr.proto.StreamingRecognizeResponse>(
                service, METHODID_RECOGNIZE_STREAM)))
        .addMethod(
          getHealthMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.peldavo.claw.asr.proto.HealthRequest,
              com.peldavo.claw.asr.proto.HealthResponse>(
                service, METHODID_HEALTH)))
        .build();
  }

  /**
   * Cached service descriptor, written once under the class lock.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Lazily builds the descriptor that lists both methods, using the same double-checked locking as
   * the method getters. bindService depends on it when it starts the server definition.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (StreamingASRGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .addMethod(getRecognizeStreamMethod())
              .addMethod(getHealthMethod())
              .build();
        }
      }
    }
    return result;
  }
}
