/*
 * Connects the exam client to the exam server over RSocket and wraps each server request in a
 * blocking method. A factory supplies the RSocketRequester from the OAuthClient, either a
 * WebSocket connection that sends a bearer token or an in-memory stub that replays queued results
 * and emits events. Each request sends a command object to a route, blocks for the reply and turns
 * most failures into ShowErrorBeforeExitException with its own code. startExam or restartExam must
 * succeed first, because they store the exam id that finishExam and submitExercise send.
 */
package hr.fer.fepa.commons.communication;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hr.fer.fepa.commons.Version;
import hr.fer.fepa.commons.communication.dto.ExamRestartedEvent;
import hr.fer.fepa.commons.communication.dto.ExamSpecificationData;
import hr.fer.fepa.commons.communication.dto.ExamStartedByUser;
import hr.fer.fepa.commons.communication.dto.ExamStartedEvent;
import hr.fer.fepa.commons.communication.dto.ExamStatuses;
import hr.fer.fepa.commons.communication.dto.FinishExamCommand;
import hr.fer.fepa.commons.communication.dto.FinishExamStatus;
import hr.fer.fepa.commons.communication.dto.GetExamCommand;
import hr.fer.fepa.commons.communication.dto.GetExamStatusesCommand;
import hr.fer.fepa.commons.communication.dto.GetStudentExamStatusDetailsCommand;
import hr.fer.fepa.commons.communication.dto.SendSubmissionEvent;
import hr.fer.fepa.commons.communication.dto.StudentExamStatusDetails;
import hr.fer.fepa.commons.communication.dto.SubmissionStatus;
import hr.fer.fepa.commons.communication.dto.SubmitStatus;
import hr.fer.fepa.commons.event.EventEmitter;
import hr.fer.fepa.commons.event.EventListener;
import hr.fer.fepa.commons.grading.GradingResult;
import hr.fer.fepa.commons.misc.ExitException;
import hr.fer.fepa.commons.misc.MethodCall;
import hr.fer.fepa.commons.misc.Result;
import hr.fer.fepa.commons.misc.ShowErrorBeforeExitException;

import io.rsocket.RSocket;
import io.rsocket.core.RSocketClient;
import io.rsocket.metadata.WellKnownMimeType;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.text.WordUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;
import org.springframework.security.rsocket.metadata.BearerTokenAuthenticationEncoder;
import org.springframework.security.rsocket.metadata.BearerTokenMetadata;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class CommunicationClient {

	private static final String FEPA_SERVER_LOCAL_URL = "ws://localhost:8080/rs";
	private static final String FEPA_SERVER_LOCAL_URL_8000 = "ws://localhost:8000/rs";
	private static final String FEPA_SERVER_LOCAL_URL_8002 = "ws://localhost:8002/rs";
	private static final String FEPA_SERVER_PRODUCTION_URL = "wss://exam-server.example/rs";

	/**
	 * Chosen once when the class loads and used by the one-argument create.
	 */
	private static String FEPA_SERVER_URL = null;
	

	static {
		// The FEPA_SERVER variable picks the server: "local" gives port 8080, "local8000" and
		// "local8002" give those ports, and any other value, including an unset variable, gives
		// the production URL.
		String fepaServer = System.getenv("FEPA_SERVER");
		if ("local".equals(fepaServer))
			FEPA_SERVER_URL = FEPA_SERVER_LOCAL_URL;
		else if ("local8000".equals(fepaServer))
			FEPA_SERVER_URL = FEPA_SERVER_LOCAL_URL_8000;
		else if ("local8002".equals(fepaServer))
			FEPA_SERVER_URL = FEPA_SERVER_LOCAL_URL_8002;
		else
			FEPA_SERVER_URL = FEPA_SERVER_PRODUCTION_URL;
	}
	
	private OAuthClient oauthClient;

	private RSocketRequester rsocketRequester;

	// populated after authentication or after starting an exam
	private String login;
	private String examId;
	private String userDisplayName;
	private String jmbag;
	private String pictureUrl;


	/**
	 * The factory gets the OAuthClient so that a real requester can ask it for a fresh access
	 * token.
	 */
	private CommunicationClient(OAuthClient oauthClient, Function<OAuthClient, RSocketRequester> requesterFactory) {
		this.oauthClient = oauthClient;
		this.rsocketRequester = requesterFactory.apply(oauthClient);
	
	}
	
	// Factory method for creating new CommunicationClient
	public static CommunicationClient create(OAuthClient oauthClient) {
		return create(oauthClient, FEPA_SERVER_URL);
	}
	
	// Factory method for creating new CommunicationClient with specified fepa server url
	public static CommunicationClient create(OAuthClient oauthClient, String fepaServerUrl) {
		return new CommunicationClient(oauthClient, oac -> createRequester(oac, fepaServerUrl ));
	}
	
	// Factory method for creating new in-memory CommunicationClient
		public static CommunicationClient createNull(OAuthClient oauthClient, EventListener<String> listener, List<MethodCall> methodCalls) {
			// The OAuthClient is kept for authenticate, but the stub requester never asks it for a
			// token.
			return new CommunicationClient(oauthClient, oac -> new RSocketRequesterStub(listener, methodCalls));
		}
	
	/**
	 * Supports only the calls CommunicationClient makes (route, data, retrieveMono with a Class);
	 * every other method throws UnsupportedOperationException.
	 */
	private static class RSocketRequesterStub implements RSocketRequester {
		Map<String, LinkedList<Result<?, ?>>> methodCallsMap;
		
		EventEmitter<String> emitter = new EventEmitter<String>();

		/**
		 * Keys are method names but are looked up by route name, so each MethodCall must be named
		 * after a route such as "exam.start"; a later entry with the same name replaces an earlier
		 * one.
		 */
		public RSocketRequesterStub(EventListener<String> listener, List<MethodCall> methodCalls) {
			emitter.addListener(listener);
			methodCallsMap = new HashMap<String, LinkedList<Result<?, ?>>>();
			methodCalls.forEach(mc -> {
				methodCallsMap.put(mc.getMethodName(), mc.getResults());
			});
		}

		@Override // not needed
		public RSocketClient rsocketClient() {
			throw new UnsupportedOperationException();
		}

		@Override // not needed
		public RSocket rsocket() {
			throw new UnsupportedOperationException();
		}

		@Override // not needed
		public MimeType dataMimeType() {
			throw new UnsupportedOperationException();
		}

		@Override // not needed
		public MimeType metadataMimeType() {
			throw new UnsupportedOperationException();
		}

		@Override // not needed
		public RSocketStrategies strategies() {
			throw new UnsupportedOperationException();
		}
	
		@Override // not needed
		public RequestSpec metadata(Object metadata, MimeType mimeType) {
			throw new UnsupportedOperationException();
		}

		@Override // called by CommunicationClient
		public RequestSpec route(String route, Object... routeVars) {
			
			// Each request is reported to the listener as "route: ..." followed by a "data: ..."
			// event built from the command's toString.
			emitter.emit("route: " + route);
					
			return new RequestSpec() {
				private String routeName = route;

				@Override // not needed
				public RequestSpec metadata(Object metadata, MimeType mimeType) {
					throw new UnsupportedOperationException();
				}

				@Override // not needed
				public Mono<Void> send() {
					throw new UnsupportedOperationException();
				}

				@SuppressWarnings("unchecked")
				@Override // called by CommunicationClient
				public <T> Mono<T> retrieveMono(Class<T> dataType) {
					
					// A route with no registered MethodCall fails when the reply is requested, not
					// when the route is chosen.
					LinkedList<Result<?, ?>> calls = methodCallsMap.get(routeName);
					if (calls == null) {
						throw new RuntimeException("No route: " + routeName);
					}
					
					// Each call consumes the oldest queued result, so three requests to one route
					// use its first three entries; removeFirst throws on an empty list, and a
					// queued null gives the "No more results" error.
					Result<?, ?> result = calls.removeFirst();
					
					if (result == null) {
						throw new RuntimeException("No more results for route: "+ routeName);
					}
					
					// A queued throwable becomes an error signal, so block in CommunicationClient
					// rethrows it and the method's own catch handles it as a server failure.
					if (result.getThrowable() != null) {
						return Mono.error(result.getThrowable());
					} else {
						var value = (T) result.getValue();
						return Mono.just(value);
					}
				}
				

				@Override // not needed
				public <T> Mono<T> retrieveMono(ParameterizedTypeReference<T> dataTypeRef) {
					throw new UnsupportedOperationException();
				}

				@Override // not needed
				public <T> Flux<T> retrieveFlux(Class<T> dataType) {
					throw new UnsupportedOperationException();
				}

				@Override // not needed
				public <T> Flux<T> retrieveFlux(ParameterizedTypeReference<T> dataTypeRef) {
					throw new UnsupportedOperationException();
				}

				@Override // not needed
				public RequestSpec metadata(Consumer<MetadataSpec<?>> configurer) {
					throw new UnsupportedOperationException();
				}

				@Override // not needed
				public Mono<Void> sendMetadata() {
					throw new UnsupportedOperationException();
				}
				
				@Override // called by CommunicationClient
				public RetrieveSpec data(Object data) {
					emitter.emit("data: " + data);
					return this;
				}

				@Override// not needed
				public RetrieveSpec data(Object producer, Class<?> elementClass) {
					throw new UnsupportedOperationException();
				}

				@Override// not needed
				public RetrieveSpec data(Object producer, ParameterizedTypeReference<?> elementTypeRef) {
					throw new UnsupportedOperationException();
				}
				
			};	
			
		}
		
	}

	
	/**
	 * Failures from getAccessToken propagate to the caller; when getUserInfo returns null, which
	 * is the interface default, login and display name are left unchanged.
	 */
	public void authenticate() throws Exception {
		oauthClient.getAccessToken();

		UserInfo userInfo = oauthClient.getUserInfo();
		if (userInfo != null) {
			login = userInfo.login();
			userDisplayName = userInfo.name();
		}

	}

	private static RSocketRequester createRequester(OAuthClient oauthClient, String fepaServerUrl) {

		try {

			// The token passed to the constructor is null because getToken is overridden to ask
			// the OAuthClient each time it is called; a checked failure is wrapped in
			// RuntimeException.
			BearerTokenMetadata tokenMetadata = new BearerTokenMetadata(null) {
				@Override
				public String getToken() {
					try {
						return oauthClient.getAccessToken();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};

			MimeType mimeType = MimeTypeUtils
					.parseMimeType(WellKnownMimeType.MESSAGE_RSOCKET_AUTHENTICATION.getString());

			RSocketRequester.Builder requesterBuilder = RSocketRequester.builder();

			ObjectMapper mapper = JsonMapper.builder().addModule(new JavaTimeModule()).build();

			// Setup metadata carries the bearer token with the RSocket authentication MIME type,
			// which BearerTokenAuthenticationEncoder writes; payloads use Jackson with
			// JavaTimeModule so java.time values convert.
			return requesterBuilder.setupMetadata(tokenMetadata, mimeType) // NOSONAR
					.rsocketStrategies(RSocketStrategies.builder()
							.decoder(new Jackson2JsonDecoder(mapper))
							.encoder(new Jackson2JsonEncoder(mapper), new BearerTokenAuthenticationEncoder())
							.build())
					.websocket(new URI(fepaServerUrl));

		} catch (URISyntaxException e) {
			// Only a malformed server URL reaches this, for example a value given to
			// create(oauthClient, url) with illegal characters.
			throw new ExitException(435, e);
		}

	}

	/**
	 * Sends the client version so the server can answer with the active exam statuses.
	 */
	public ExamStatuses getActiveExamStatuses() {
		try {
			return rsocketRequester.route("exam.getstatus")
					.data(new GetExamStatusesCommand(Version.VERSION))
					.retrieveMono(ExamStatuses.class).block();
			
		} catch (Exception e) {
			throw new ShowErrorBeforeExitException(1000,
					"Getting status from server", "Can not connect to server for retrieving status. Reason:\n" + splitLongMessage(e), e);
		}
	}
	
	public StudentExamStatusDetails getStudentExamStatus(String examId) { 
		try {
			return rsocketRequester.route("exam.status")
					.data(new GetStudentExamStatusDetailsCommand(examId))
					.retrieveMono(StudentExamStatusDetails.class).block();
		} catch (Exception e) {
			throw new ShowErrorBeforeExitException(1001,
					"Getting exam config", "Can not get exam configuration from server. Reason:\n" + splitLongMessage(e), e);
		}

	}

	/**
	 * Identity fields are set in doOnSuccess, so a failed start leaves the previous examId, name,
	 * jmbag and picture URL untouched.
	 */
	public ExamStartedByUser startExam(String examId, String examPath) { 
		
		try {
		
		return rsocketRequester.route("exam.start")
				.data(new ExamStartedEvent(examId, examPath))
				.retrieveMono(ExamStartedByUser.class).doOnSuccess(r -> {
					this.examId = examId;
					userDisplayName = r.userDisplayName();
					jmbag = r.jmbag();
					pictureUrl = r.pictureUrl();
				}).block();
		
		} catch (Exception e) {
			throw new ShowErrorBeforeExitException(1002,
					"Starting exam", "Can not start exam. Reason:\n" + e, e);
		}
	}

	/**
	 * Sends the examId stored by startExam or restartExam, which is null if neither has succeeded;
	 * failures become a plain RuntimeException instead of ShowErrorBeforeExitException.
	 */
	public FinishExamStatus finishExam() {
		try {
			return rsocketRequester.route("exam.finish")
					.data(new FinishExamCommand(examId))
					.retrieveMono(FinishExamStatus.class).block();

		} catch (Exception e) {
			throw new RuntimeException("Can not finish exam. Reason:\n" + e, e);
		}
	}

	public ExamSpecificationData getExamSpecification(String examId) {
		try {
			return rsocketRequester.route("exam.get")
					.data(new GetExamCommand(examId))
					.retrieveMono(ExamSpecificationData.class).block();

		} catch (Exception e) {
			throw new ShowErrorBeforeExitException(1003,
					"Getting exam specification from server", "Can not get exam specification from server. Reason:\n" + splitLongMessage(e), e);
		}

	}

	/**
	 * Server errors do not throw: onErrorResume turns any Exception into SubmitStatus(false, null,
	 * t), and a reply becomes SubmitStatus(true, submissionTime, null). The catch below only sees
	 * exceptions raised while building the request, such as a missing stub route.
	 */
	public SubmitStatus submitExercise(String exerciseName, GradingResult gradingResult) {
		try {
			return rsocketRequester.route("exam.submit")
					.data(new SendSubmissionEvent(examId, exerciseName, gradingResult))
					.retrieveMono(SubmissionStatus.class).map(rs -> new SubmitStatus(true, rs.submissionTime(), null))
					.onErrorResume(Exception.class, t -> {
						t.printStackTrace();
						return Mono.just(new SubmitStatus(false, null, t));
					}).block();

		} catch (Exception e) {
			throw new ShowErrorBeforeExitException(1004,
					"Submitting exercise",
					"Can not submit exercise '" + exerciseName + "' to server. Reason:\n" +  splitLongMessage(e), e);
		}

	}

	/**
	 * Returns null both when no exam start has supplied a picture URL and when the stored text is
	 * not a valid URL.
	 */
	public URL getPicture() {
		if (pictureUrl == null) {
			return null;
		}

		try {
			return new URL(pictureUrl);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public String getUserDisplayName() {
		return userDisplayName;
	}

	public String getJmbag() {
		return jmbag;
	}

	/**
	 * Stores the same identity fields as startExam on success, so a restart can replace them for
	 * the current session.
	 */
	public ExamStartedByUser restartExam(String examId) {
		try {
			
			return rsocketRequester.route("exam.restart")
					.data(new ExamRestartedEvent(examId))
					.retrieveMono(ExamStartedByUser.class).doOnSuccess(r -> {
						this.examId = examId;
						userDisplayName = r.userDisplayName();
						jmbag = r.jmbag();
						pictureUrl = r.pictureUrl();
					}).block();
			
			} catch (Exception e) {
				throw new ShowErrorBeforeExitException(1005,
						"Restarting exam", "Can not restart exam. Reason:\n" + splitLongMessage(e), e);
			}

	}

	/**
	 * Wraps e.toString() at 60 columns for the error dialog; a 130-character message becomes about
	 * three lines, and a single word longer than 60 is not broken.
	 */
	protected String splitLongMessage(Exception e) {
		return WordUtils.wrap(e.toString(), 60);
	}

}
