package _org.mule.modules.edi.base._1._3._1.lib;

import com.garletia.api.b2b.B2BProvider;
import com.garletia.api.b2b.B2BProviderException;
import com.garletia.api.b2b.Direction;
import com.garletia.api.b2b.factory.Factory;
import com.garletia.api.b2b.transmission.Transmission;
import com.garletia.api.b2b.transmission.TransmissionSession;
import com.garletia.api.b2b.transmission.TransmissionType;
import com.garletia.flatfile.schema.SchemaJavaValues;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.api.MuleEvent;

/** Records the transmissions a module exchanges with partners at the B2B provider. */
public class TransmissionSupport {

	/** Generated and received acknowledgments are not part of what was received. */
	private static final List<String> ACK_KEYS = Arrays.asList(SchemaJavaValues.functionalAcksGenerated(),
			SchemaJavaValues.interchangeAcksGenerated(), SchemaJavaValues.interchangeAcksReceived());

	private final BaseEdiModule module;
	private final Factory<Transmission> transmissionFactory;

	public TransmissionSupport(BaseEdiModule module, Factory<Transmission> transmissionFactory) {
		this.module = module;
		this.transmissionFactory = transmissionFactory;
	}

	public Transmission newTransmission() {
		return transmissionFactory.create();
	}

	/** Records a received message: its data, its bytes and the name of the file it came in. */
	public TransmissionSession trackInboundTransmission(MuleEvent event, byte[] payload, Map<String, Object> data,
			TransmissionType type) throws B2BProviderException {
		Transmission transmission = newTransmission();
		transmission.put("edi", data);
		transmission.put("content", payload);
		Object filename = event.getMessage().getInboundProperty("originalFilename");
		if (filename != null) {
			transmission.put("filename", filename);
		}
		return trackTransmission(module.b2bProvider, event, Direction.INBOUND, transmission, type);
	}

	/**
	 * Saves a transmission. The values of its data are recorded beside it under their keys in lower
	 * case (isa13, gs06, st02, ...), each key with every value it had, so later lookups find it.
	 */
	public TransmissionSession trackTransmission(B2BProvider provider, MuleEvent event, Direction direction,
			Transmission transmission, TransmissionType type) throws B2BProviderException {
		Object data = transmission.get("edi");
		if (data instanceof Map) {
			index(data, transmission);
		}
		return provider.saveTransmission(direction, type, transmission);
	}

	@SuppressWarnings("unchecked")
	private static void index(Object data, Transmission transmission) {
		if (data instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
				Object value = entry.getValue();
				if (value instanceof String || value instanceof Number) {
					String key = entry.getKey().toString().toLowerCase();
					Set<String> values = (Set<String>) transmission.computeIfAbsent(key, k -> new LinkedHashSet<String>());
					values.add(value.toString());
				} else if (!ACK_KEYS.contains(entry.getKey())) {
					index(value, transmission);
				}
			}
		} else if (data instanceof Collection) {
			for (Object item : (Collection<?>) data) {
				index(item, transmission);
			}
		}
	}
}
