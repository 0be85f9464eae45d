/**
 * Maps an image index read from font resources to a loader image ID.
 */
public interface ImageIds
{
	int[] imageIds = {

			46,
			49,
			45,
			47
	};
}
