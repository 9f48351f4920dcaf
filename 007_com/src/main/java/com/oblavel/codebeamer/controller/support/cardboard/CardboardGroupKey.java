package com.oblavel.codebeamer.controller.support.cardboard;

import com.oblavel.codebeamer.controller.support.shared.SwimlaneHeaderDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Comparator;
import java.util.Map;

/**
 * This simple wrapper class is helpful to decrease the coupling between the data model
 * and the GUI. The GUI will get encapsulated data structure;
 * always the same structure. It is not necessary to change the GUI logic for new data models.
 * You need to manipulate the behaviour on the aspect by changing the internal logic of this object.
 *
 */
public class CardboardGroupKey extends NamedDto {
	/**
	 * Kept so getName and getUrlLink can use the subtype of the wrapped object.
	 */
	private final NamedDto wrappedDto;
	private Map<Integer,String> headers;

	public CardboardGroupKey(NamedDto dto) {
		super(dto);
		this.wrappedDto = dto;
	}

	public static CardboardGroupKey from(NamedDto dto) {
		return new CardboardGroupKey(dto);
	}

	public NamedDto getWrappedDto() {
		return wrappedDto;
	}

	public Map<Integer,String> getHeaders() {
		return headers;
	}

	/**
	 * it is possible to create a different header view based on the group values.
	 */
	public void setHeaders(Map<Integer, String> headers) {
		this.headers = headers;
	}

	/**
	 * Built on hashCode, so this id follows the name and changes whenever the name does.
	 */
	public int getGroupId () {
        //we need this stable, but how to calculate it
        return hashCode();
	}

	@Override
	public String getName() {
	    String result = super.getName();
        // UserDto keys use the customized name, which also drives equals and hashCode.
        if (wrappedDto instanceof UserDto) {
            UserDto userDto = (UserDto)wrappedDto;
            result = userDto.getCustomizedName();
        }

        return result;
	}

	public String getUrlLink() {
		String result = null;

		if (wrappedDto instanceof SwimlaneHeaderDto) {
			SwimlaneHeaderDto swimlaneHeaderDto = (SwimlaneHeaderDto)wrappedDto;
			result = swimlaneHeaderDto.getUrlLink();
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}

		if (obj instanceof CardboardGroupKey) {
			CardboardGroupKey other = (CardboardGroupKey) obj;
			// Keys are equal only when both names are non-null and equal; keys with a null name
			// are equal only to themselves.
			return (getName() != null && getName().equals(other.getName()));
		}

		return false;
	}

	@Override
	public int hashCode() {
		return getName() != null ? getName().hashCode() : 0;
	}

	public static final Comparator<CardboardGroupKey> PRIORITY_COMPARATOR = new Comparator<CardboardGroupKey>() {
		@Override
		public int compare(CardboardGroupKey o1, CardboardGroupKey o2) {
			if (o1 == null && o2 == null) {
				return 0;
			}
			if (o1 == null) {
				// Null sorts before any key.
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			if (o1.equals(o2)) {
				return 0;
			}

			// Needs a non-null id on o2 whenever o1 has one; a null id on o1 makes the keys
			// compare as equal.
			return o1.getId() != null ? o1.getId().compareTo(o2.getId()) : 0;
		}
	};

	public static final Comparator<CardboardGroupKey> FIELD_OPTION_COMPARATOR = new Comparator<CardboardGroupKey>() {
        @Override
        public int compare(CardboardGroupKey o1, CardboardGroupKey o2) {
            // An id of -1 puts the key first; needs non-null ids on non-null keys.
            if (o1 != null && !o1.equals(o2) && o1.getId().equals(-1)) {
                return -1;
            }
            if (o2 != null && !o2.equals(o1) && o2.getId().equals(-1)) {
                return 1;
            }
            return o1 != null && o2 != null ? o1.compareTo(o2) : 0;
        }
    };

	public static final Comparator<CardboardGroupKey> ID_COMPARATOR = new Comparator<CardboardGroupKey>() {
		@Override
		public int compare(CardboardGroupKey o1, CardboardGroupKey o2) {
			// When either side or either id is null the keys count as equal.
			return (o1 != null && o2 != null && o1.getId() != null && o2.getId() != null) ? o1.getId().compareTo(o2.getId()) : 0;
		}
	};

	public static final Comparator<CardboardGroupKey> UNSET_AS_LAST_COMPARATOR = new Comparator<CardboardGroupKey>() {
		@Override
		public int compare(CardboardGroupKey o1, CardboardGroupKey o2) {
			// Mirror of FIELD_OPTION_COMPARATOR: a key with id -1 goes last, and all other pairs
			// count as equal.
			if (o1 != null && !o1.equals(o2) && o1.getId().equals(-1)) {
				return 1;
			}
			if (o2 != null && !o2.equals(o1) && o2.getId().equals(-1)) {
				return -1;
			}
			return 0;
		}
	};
}
