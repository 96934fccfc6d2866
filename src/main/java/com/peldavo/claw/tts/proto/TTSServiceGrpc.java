/*
 * Describes a four-method RPC service to the gRPC runtime and provides both client stubs and
 * server wiring for it. Each method descriptor and the service descriptor are built lazily and
 * cached in static volatile fields. The three stub kinds and the server binding all fetch those
 * same cached objects, so both sides use one name, call type and marshaller pair per method. On
 * the server, bindService wraps the implementation in one MethodHandlers object per method, and
 * each object dispatches incoming calls by an integer id. Synthesize streams replies from the
 * server, while Interrupt, Health and ListVoicePacks are unary.
 */
package com.peldavo.claw.tts.proto;

public final class TTSServiceGrpc {

  private TTSServiceGrpc() {}

  /**
   * generateFullMethodName joins this with a method name using a slash, so Synthesize is reached
   * at "tts.TTSService/Synthesize". Client and server match calls on that exact string, so
   * changing it breaks calls between peers that were built with the old name.
   */
  public static final java.lang.String SERVICE_NAME = "tts.TTSService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.SynthesizeRequest,
      com.peldavo.claw.tts.proto.AudioChunk> getSynthesizeMethod;

  /**
   * Uses double-checked lazy initialisation. The volatile field is read into a local, so the
   * common path does one volatile read and no locking. The descriptor is built only the first
   * time, and every later caller gets the same instance. Its SERVER_STREAMING type must agree with
   * the server-streaming helpers used in the async stub, the blocking stub and bindService.
   */
  public static io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.SynthesizeRequest,
      com.peldavo.claw.tts.proto.AudioChunk> getSynthesizeMethod() {
    io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.SynthesizeRequest, com.peldavo.claw.tts.proto.AudioChunk> getSynthesizeMethod;
    // Fast path: once the field is set, callers return here without taking the class lock.
    if ((getSynthesizeMethod = TTSServiceGrpc.getSynthesizeMethod) == null) {
      synchronized (TTSServiceGrpc.class) {
        // Checks again under the lock, because another thread may have built and published the
        // descriptor between the first check and acquiring the lock. Without this check, two
        // different instances could be handed out.
        if ((getSynthesizeMethod = TTSServiceGrpc.getSynthesizeMethod) == null) {
          TTSServiceGrpc.getSynthesizeMethod = getSynthesizeMethod =
              io.grpc.MethodDescriptor.<com.peldavo.claw.tts.proto.SynthesizeRequest, com.peldavo.claw.tts.proto.AudioChunk>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Synthesize"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.tts.proto.SynthesizeRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.tts.proto.AudioChunk.getDefaultInstance()))
              .build();
        }
      }
    }
    // Returns the local copy rather than reading the volatile field again, so the method gives
    // back the same value it tested.
    return getSynthesizeMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.InterruptRequest,
      com.peldavo.claw.tts.proto.InterruptResponse> getInterruptMethod;

  /**
   * Same lazy pattern as the Synthesize descriptor, but with UNARY type: exactly one
   * InterruptRequest in and one InterruptResponse out.
   */
  public static io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.InterruptRequest,
      com.peldavo.claw.tts.proto.InterruptResponse> getInterruptMethod() {
    io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.InterruptRequest, com.peldavo.claw.tts.proto.InterruptResponse> getInterruptMethod;
    if ((getInterruptMethod = TTSServiceGrpc.getInterruptMethod) == null) {
      synchronized (TTSServiceGrpc.class) {
        if ((getInterruptMethod = TTSServiceGrpc.getInterruptMethod) == null) {
          TTSServiceGrpc.getInterruptMethod = getInterruptMethod =
              io.grpc.MethodDescriptor.<com.peldavo.claw.tts.proto.InterruptRequest, com.peldavo.claw.tts.proto.InterruptResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Interrupt"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.tts.proto.InterruptRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.tts.proto.InterruptResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getInterruptMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.HealthRequest,
      com.peldavo.claw.tts.proto.HealthResponse> getHealthMethod;

  /**
   * Same lazy pattern; a UNARY descriptor for the Health call.
   */
  public static io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.HealthRequest,
      com.peldavo.claw.tts.proto.HealthResponse> getHealthMethod() {
    io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.HealthRequest, com.peldavo.claw.tts.proto.HealthResponse> getHealthMethod;
    if ((getHealthMethod = TTSServiceGrpc.getHealthMethod) == null) {
      synchronized (TTSServiceGrpc.class) {
        if ((getHealthMethod = TTSServiceGrpc.getHealthMethod) == null) {
          TTSServiceGrpc.getHealthMethod = getHealthMethod =
              io.grpc.MethodDescriptor.<com.peldavo.claw.tts.proto.HealthRequest, com.peldavo.claw.tts.proto.HealthResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Health"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.tts.proto.HealthRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.tts.proto.HealthResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getHealthMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.ListVoicePacksRequest,
      com.peldavo.claw.tts.proto.ListVoicePacksResponse> getListVoicePacksMethod;

  /**
   * Same lazy pattern; a UNARY descriptor for ListVoicePacks, whose whole list arrives in a single
   * response message.
   */
  public static io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.ListVoicePacksRequest,
      com.peldavo.claw.tts.proto.ListVoicePacksResponse> getListVoicePacksMethod() {
    io.grpc.MethodDescriptor<com.peldavo.claw.tts.proto.ListVoicePacksRequest, com.peldavo.claw.tts.proto.ListVoicePacksResponse> getListVoicePacksMethod;
    if ((getListVoicePacksMethod = TTSServiceGrpc.getListVoicePacksMethod) == null) {
      synchronized (TTSServiceGrpc.class) {
        if ((getListVoicePacksMethod = TTSServiceGrpc.getListVoicePacksMethod) == null) {
          TTSServiceGrpc.getListVoicePacksMethod = getListVoicePacksMethod =
              io.grpc.MethodDescriptor.<com.peldavo.claw.tts.proto.ListVoicePacksRequest, com.peldavo.claw.tts.proto.ListVoicePacksResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ListVoicePacks"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.tts.proto.ListVoicePacksRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.peldavo.claw.tts.proto.ListVoicePacksResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getListVoicePacksMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static TTSServiceStub newStub(io.grpc.Channel channel) {
    // AbstractStub uses this factory to create the stub with default CallOptions. The same
    // constructor is used again by build whenever options are changed later.
    io.grpc.stub.AbstractStub.StubFactory<TTSServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TTSServiceStub>() {
        @java.lang.Override
        public TTSServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TTSServiceStub(channel, callOptions);
        }
      };
    return TTSServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static TTSServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The blocking stub ties up the calling thread until a unary reply arrives or the call fails.
    io.grpc.stub.AbstractStub.StubFactory<TTSServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TTSServiceBlockingStub>() {
        @java.lang.Override
        public TTSServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TTSServiceBlockingStub(channel, callOptions);
        }
      };
    return TTSServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static TTSServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The future stub has no synthesize method, because futureUnaryCall supports only
    // single-response calls.
    io.grpc.stub.AbstractStub.StubFactory<TTSServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<TTSServiceFutureStub>() {
        @java.lang.Override
        public TTSServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new TTSServiceFutureStub(channel, callOptions);
        }
      };
    return TTSServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side contract for the service. Every method has a default body that replies with an
   * UNIMPLEMENTED status, so an implementation overrides only the calls it actually serves.
   */
  public interface AsyncService {

    /**
     * <pre>
     * Server-streaming synthesis.
     * </pre>
     */
    default void synthesize(com.peldavo.claw.tts.proto.SynthesizeRequest request,
        io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.AudioChunk> responseObserver) {
      // Sends the UNIMPLEMENTED status through responseObserver. It is used here even though
      // Synthesize is a streaming call, because a single error status closes a stream just as it
      // closes a unary call.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSynthesizeMethod(), responseObserver);
    }

    /**
     * <pre>
     * Interrupt a synthesis session.
     * </pre>
     */
    default void interrupt(com.peldavo.claw.tts.proto.InterruptRequest request,
        io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.InterruptResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getInterruptMethod(), responseObserver);
    }

    /**
     * <pre>
     * Health check.
     * </pre>
     */
    default void health(com.peldavo.claw.tts.proto.HealthRequest request,
        io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.HealthResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getHealthMethod(), responseObserver);
    }

    /**
     * <pre>
     * List available voice packs.
     * </pre>
     */
    default void listVoicePacks(com.peldavo.claw.tts.proto.ListVoicePacksRequest request,
        io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.ListVoicePacksResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListVoicePacksMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service TTSService.
   */
  public static abstract class TTSServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Marked final so that every subclass is registered through the static bindService, which
     * pairs each method with its handler and call type.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return TTSServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service TTSService.
   */
  public static final class TTSServiceStub
      extends io.grpc.stub.AbstractAsyncStub<TTSServiceStub> {
    /**
     * The constructor is private, so instances come only from newStub or from build.
     */
    private TTSServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub's with... methods, such as a deadline or call credentials, call build to create
     * a new stub carrying the changed options. The original stub is left as it was.
     */
    @java.lang.Override
    protected TTSServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TTSServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * Server-streaming synthesis.
     * </pre>
     */
    public void synthesize(com.peldavo.claw.tts.proto.SynthesizeRequest request,
        io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.AudioChunk> responseObserver) {
      // Returns immediately. The observer's onNext receives each AudioChunk in arrival order,
      // followed by exactly one onCompleted or onError.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getSynthesizeMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Interrupt a synthesis session.
     * </pre>
     */
    public void interrupt(com.peldavo.claw.tts.proto.InterruptRequest request,
        io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.InterruptResponse> responseObserver) {
      // Returns immediately. The observer gets one onNext with the InterruptResponse and then
      // onCompleted, or gets onError alone.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getInterruptMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Health check.
     * </pre>
     */
    public void health(com.peldavo.claw.tts.proto.HealthRequest request,
        io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.HealthResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getHealthMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * List available voice packs.
     * </pre>
     */
    public void listVoicePacks(com.peldavo.claw.tts.proto.ListVoicePacksRequest request,
        io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.ListVoicePacksResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListVoicePacksMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service TTSService.
   */
  public static final class TTSServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<TTSServiceBlockingStub> {
    private TTSServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TTSServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TTSServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Server-streaming synthesis.
     * </pre>
     */
    public java.util.Iterator<com.peldavo.claw.tts.proto.AudioChunk> synthesize(
        com.peldavo.claw.tts.proto.SynthesizeRequest request) {
      // Returns an iterator whose hasNext and next block until the next AudioChunk arrives. A
      // failed call surfaces as a StatusRuntimeException thrown from those iterator methods, not
      // from this method.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getSynthesizeMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Interrupt a synthesis session.
     * </pre>
     */
    public com.peldavo.claw.tts.proto.InterruptResponse interrupt(com.peldavo.claw.tts.proto.InterruptRequest request) {
      // Blocks until the reply arrives. A non-OK status is thrown as StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getInterruptMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Health check.
     * </pre>
     */
    public com.peldavo.claw.tts.proto.HealthResponse health(com.peldavo.claw.tts.proto.HealthRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getHealthMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * List available voice packs.
     * </pre>
     */
    public com.peldavo.claw.tts.proto.ListVoicePacksResponse listVoicePacks(com.peldavo.claw.tts.proto.ListVoicePacksRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListVoicePacksMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service TTSService.
   */
  public static final class TTSServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<TTSServiceFutureStub> {
    private TTSServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected TTSServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new TTSServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Interrupt a synthesis session.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.peldavo.claw.tts.proto.InterruptResponse> interrupt(
        com.peldavo.claw.tts.proto.InterruptRequest request) {
      // The returned ListenableFuture completes with the InterruptResponse. If the call ends with
      // a non-OK status, the future fails with a StatusRuntimeException instead.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getInterruptMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Health check.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.peldavo.claw.tts.proto.HealthResponse> health(
        com.peldavo.claw.tts.proto.HealthRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getHealthMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * List available voice packs.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.peldavo.claw.tts.proto.ListVoicePacksResponse> listVoicePacks(
        com.peldavo.claw.tts.proto.ListVoicePacksRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListVoicePacksMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids are the keys MethodHandlers switches on. Each one must be unique and must have a
   * matching case in invoke; an id without a case makes invoke throw an AssertionError.
   */
  private static final int METHODID_SYNTHESIZE = 0;
  private static final int METHODID_INTERRUPT = 1;
  private static final int METHODID_HEALTH = 2;
  private static final int METHODID_LIST_VOICE_PACKS = 3;

  /**
   * Implements all four gRPC handler interfaces so one class can serve any call shape. Which
   * interface is actually used depends on the ServerCalls adapter that bindService wraps it in,
   * and methodId picks the service method to call.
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
      // For example, a handler built with METHODID_HEALTH (2) casts the request to HealthRequest
      // and passes it to serviceImpl.health. These casts hold only because bindService pairs each
      // id with the descriptor of the same types.
      switch (methodId) {
        case METHODID_SYNTHESIZE:
          serviceImpl.synthesize((com.peldavo.claw.tts.proto.SynthesizeRequest) request,
              (io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.AudioChunk>) responseObserver);
          break;
        case METHODID_INTERRUPT:
          serviceImpl.interrupt((com.peldavo.claw.tts.proto.InterruptRequest) request,
              (io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.InterruptResponse>) responseObserver);
          break;
        case METHODID_HEALTH:
          serviceImpl.health((com.peldavo.claw.tts.proto.HealthRequest) request,
              (io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.HealthResponse>) responseObserver);
          break;
        case METHODID_LIST_VOICE_PACKS:
          serviceImpl.listVoicePacks((com.peldavo.claw.tts.proto.ListVoicePacksRequest) request,
              (io.grpc.stub.StreamObserver<com.peldavo.claw.tts.proto.ListVoicePacksResponse>) responseObserver);
          break;
        default:
          // Reached only when a handler was built with an id that has no case here.
          throw new AssertionError();
      }
    }

    /**
     * This overload serves client-streaming and bidirectional calls. No method here has a request
     * stream, so this switch has no cases and every id throws.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Registers the four methods, each wrapped in a ServerCalls adapter that matches its descriptor
   * type. Synthesize uses asyncServerStreamingCall, and the other three use asyncUnaryCall; a
   * mismatch would call the wrong invoke overload. The definition builder checks its methods
   * against getServiceDescriptor, so adding a method requires an entry both here and there.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getSynthesizeMethod(),
          io.grpc.stub.ServerCalls.asyncServerStreamingCall(
            new MethodHandlers<
              com.peldavo.claw.tts.proto.SynthesizeRequest,
              com.peldavo.claw.tts.proto.AudioChunk>(
                service, METHODID_SYNTHESIZE)))
        .addMethod(
          getInterruptMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.peldavo.claw.tts.proto.InterruptRequest,
              com.peldavo.claw.tts.proto.InterruptResponse>(
                service, METHODID_INTERRUPT)))
        .addMethod(
          getHealthMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.peldavo.claw.tts.proto.HealthRequest,
              com.peldavo.claw.tts.proto.HealthResponse>(
                service, METHODID_HEALTH)))
        .addMethod(
          getListVoicePacksMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.peldavo.claw.tts.proto.ListVoicePacksRequest,
              com.peldavo.claw.tts.proto.ListVoicePacksResponse>(
                service, METHODID_LIST_VOICE_PACKS)))
        .build();
  }

  /**
   * Cached with the same volatile double-checked pattern as the method descriptor fields.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Lists all four method descriptors under SERVICE_NAME. It is built once, after each method
   * descriptor has been created through its own getter.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (TTSServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .addMethod(getSynthesizeMethod())
              .addMethod(getInterruptMethod())
              .addMethod(getHealthMethod())
              .addMethod(getListVoicePacksMethod())
              .build();
        }
      }
    }
    // Returns the local copy, just as the method getters do.
    return result;
  }
}
